package com.brabelia.jdbc.api;

/**
 * The metadata of the driver's result sets.
 */
public interface ResultSetMetaData extends java.sql.ResultSetMetaData {
}
