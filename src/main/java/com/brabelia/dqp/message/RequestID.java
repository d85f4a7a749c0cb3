/*
 * A value object that names a request by connection ID and execution number. equals and hashCode
 * both use the two fields, and Objects.equals lets the connection ID be null, so instances can key
 * hash maps. toString joins the two fields with a dot: connection "c1", execution 2 gives "c1.2".
 */
package com.brabelia.dqp.message;

import java.util.Objects;

/**
 * Identifies a request by its connection and its execution within that connection.
 */
public class RequestID {

    private final String connectionID;

    private final long executionID;

    public RequestID(String connectionID, long executionID) {
        this.connectionID = connectionID;
        this.executionID = executionID;
    }

    public boolean equals(Object obj) {
        return obj instanceof RequestID && Objects.equals(this.connectionID, ((RequestID) obj).connectionID)
                && this.executionID == ((RequestID) obj).executionID;
    }

    public int hashCode() {
        return Objects.hash(this.connectionID, this.executionID);
    }

    public String toString() {
        return this.connectionID + "." + this.executionID; //$NON-NLS-1$
    }
}
