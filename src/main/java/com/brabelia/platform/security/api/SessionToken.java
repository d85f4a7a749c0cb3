/*
 * Value object that pairs a session ID with a user name. Equality and hashing use both fields and
 * tolerate nulls through Objects, so tokens work as set or map keys.
 */
package com.brabelia.platform.security.api;

import java.util.Objects;

/**
 * Identifies a user's session.
 */
public class SessionToken {

    private final String sessionID;

    private final String userName;

    public SessionToken(String sessionID, String userName) {
        this.sessionID = sessionID;
        this.userName = userName;
    }

    public boolean equals(Object obj) {
        return obj instanceof SessionToken && Objects.equals(this.sessionID, ((SessionToken) obj).sessionID)
                && Objects.equals(this.userName, ((SessionToken) obj).userName);
    }

    public int hashCode() {
        return Objects.hash(this.sessionID, this.userName);
    }

    /**
     * Renders as user[session], e.g. alice[s1]; a null field prints as "null".
     */
    public String toString() {
        return this.userName + "[" + this.sessionID + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
