package com.brabelia.jdbc;

import java.sql.Clob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

/**
 * Turns the values of result rows into the JDBC types that the application asks for.
 */
public class DataTypeTransformer {

    /**
     * Only a Clob or a String converts; any other type gives an MMSQLException that names its
     * class.
     */
    public static Clob getClob(Object value) throws SQLException {
        if (value instanceof Clob) {
            return (Clob) value;
        }
        if (value instanceof String) {
            return new SerialClob(((String) value).toCharArray());
        }
        throw new MMSQLException(JDBCPlugin.Util.getString("DataTypeTransformer.Cannot_get_value_as_clob", value.getClass().getName())); //$NON-NLS-1$
    }
}
