/*
 * Answers JDBC metadata from two parallel arrays sent by the server: the column names and the JDBC
 * type names. Name, label, type name and type number come from those arrays, with 1-based indexes
 * checked against the names array. Every other getter returns a fixed value for any index, without
 * checking it.
 */
package com.brabelia.jdbc;

import java.sql.JDBCType;
import java.sql.SQLException;

/**
 * The metadata of a result set: the column names and JDBC type names that the server sent.
 */
public class ResultsMetadata implements com.brabelia.jdbc.api.ResultSetMetaData {

    private final String[] columnNames;

    private final String[] dataTypes;

    public ResultsMetadata(String[] columnNames, String[] dataTypes) {
        this.columnNames = columnNames;
        this.dataTypes = dataTypes;
    }

    private int index(int column) throws SQLException {
        // This maps 1-based to 0-based, so with three columns both 0 and 4 fail. getColumnTypeName
        // relies on dataTypes being at least as long as columnNames.
        if (column < 1 || column > this.columnNames.length) {
            throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.Invalid_col_index", column)); //$NON-NLS-1$
        }
        return column - 1;
    }

    public int getColumnCount() {
        return this.columnNames.length;
    }

    public String getColumnName(int column) throws SQLException {
        return this.columnNames[index(column)];
    }

    public String getColumnLabel(int column) throws SQLException {
        return getColumnName(column);
    }

    public String getColumnTypeName(int column) throws SQLException {
        return this.dataTypes[index(column)];
    }

    public int getColumnType(int column) throws SQLException {
        // The type name is upper-cased and looked up among the JDBCType constants: "integer"
        // becomes INTEGER, whose vendor type number is 4. A name that is not a JDBCType constant
        // makes valueOf throw IllegalArgumentException.
        return JDBCType.valueOf(getColumnTypeName(column).toUpperCase()).getVendorTypeNumber();
    }

    /** The server sends no more of a column than its name and type: the rest answers for any column. */
    public String getColumnClassName(int column) throws SQLException {
        return Object.class.getName();
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return true;
    }

    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public int isNullable(int column) throws SQLException {
        // This is the interface constant for unknown nullability, since the server sends nothing
        // on it.
        return columnNullableUnknown;
    }

    public boolean isSigned(int column) throws SQLException {
        return false;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return 0;
    }

    public String getSchemaName(int column) throws SQLException {
        return ""; //$NON-NLS-1$
    }

    public int getPrecision(int column) throws SQLException {
        return 0;
    }

    public int getScale(int column) throws SQLException {
        return 0;
    }

    public String getTableName(int column) throws SQLException {
        return ""; //$NON-NLS-1$
    }

    public String getCatalogName(int column) throws SQLException {
        return ""; //$NON-NLS-1$
    }

    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    public boolean isWritable(int column) throws SQLException {
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor look only at this object itself, as it wraps no delegate.
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
