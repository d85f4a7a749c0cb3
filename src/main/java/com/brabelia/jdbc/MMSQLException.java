package com.brabelia.jdbc;

import java.sql.SQLException;

/**
 * An SQLException raised by the driver itself.
 */
public class MMSQLException extends SQLException {

    /**
     * SQLState stays null and the vendor code stays 0.
     */
    public MMSQLException(String reason) {
        super(reason);
    }
}
