package com.brabelia.jdbc;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.aop.AOP;
import com.brabelia.common.aop.ProxyFactory;
import com.brabelia.dqp.message.ResultsMessage;

import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * Results of a stored procedure wrap another result set.
 */
public class StoredProcedureResultsImpl extends ResultsImpl {

    private ResultsImpl actualResults;
    
    private int resultColumns;
    
    private int parameters;
    
    private ResultSetMetaData resultsMetadata;
    
    private MMStatement statement;
    
    /*
     * Since the stored procedure result set contains an entry (blank row)
     * for every parameter, it is possible that it can be iterated past the
     * end of the actual results.  In that case getRow can return 1 past the last
     * result of the actual iterator though the actual iterator can be have a
     * different (shorter) length.
     * 
     * If hasNext is not called during traversal, this becomes hard to determine.  
     * The field highestRow works to determine the cursor position at any point
     * in traversal.  It is updated during next() called by the client or by 
     * a call to hasNext. 
     */
    private int highestRow = 0;
    
    private ResultsMessage resultsMsg;
    
    /**
     * Generates a StoredProcedureResultsImpl or a proxy extending it.
     */
    static StoredProcedureResultsImpl newInstance(MMConnection conn, ResultsImpl results, int totalColumns, int parameters, ResultsMessage resultsMsg, MMStatement statement) throws SQLException{
        // When proxies are used, the constructor signature below must match the real constructor
        // exactly.
        return AOP.useproxy() ? (StoredProcedureResultsImpl)ProxyFactory.extend(StoredProcedureResultsImpl.class,
                                new Class[] {MMConnection.class,
                                             ResultsImpl.class,
                                             int.class,
                                             int.class,
                                             ResultsMessage.class,
                                             MMStatement.class},
                                new Object[] {conn, results, totalColumns, parameters, resultsMsg, statement})
                                : new StoredProcedureResultsImpl(conn, results, totalColumns, parameters, resultsMsg, statement);
    }
    
    /**
     * Constructor
     * 
     * @param totalColumns including the parameters
     * @param parameters the number of parameter columns
     * @param statement the statement
     */
    StoredProcedureResultsImpl(MMConnection conn, ResultsImpl results, int totalColumns, int parameters, ResultsMessage resultsMsg, MMStatement statement) throws SQLException{
        super(resultsMsg, statement);
        this.actualResults = results;
        // The underlying rows carry the result columns first, followed by one column per
        // parameter.
        this.resultColumns = totalColumns - parameters;
        this.parameters = parameters;
        this.statement = statement;
        this.resultsMsg = resultsMsg;
    }
    
    /** 
     * @see java.sql.ResultSet#close()
     */
    public void close() throws SQLException {
        this.actualResults.close();
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getMetaData()
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        if (this.resultsMetadata == null) {
            // The filtered metadata is built once and cached. It shows only the first
            // resultColumns columns.
            this.resultsMetadata =  FilteredResultsMetadata.newInstance((com.brabelia.jdbc.api.ResultSetMetaData)this.actualResults.getMetaData(), this.resultColumns, getLogger());
        }
        return this.resultsMetadata;
    }
    
    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getStatement()
     */
    public Statement getStatement() throws SQLException {
        return this.statement;
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getFetchSize()
     */
    public int getFetchSize() throws SQLException {
        return this.actualResults.getFetchSize();
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getException()
     */
    public BrabeLiaException getException() {
        return this.actualResults.getException();
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getParameters()
     */
    public List getParameters() {
        return this.resultsMsg.getParameters();
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException {
        return this.actualResults.getWarnings();
    }
    
    /** 
     * @see com.brabelia.jdbc.ResultsImpl#isFirst()
     */
    public boolean isFirst() throws SQLException {
        return this.currentRow == 1;
    }
    
    /** 
     * @see com.brabelia.jdbc.ResultsImpl#isLast()
     */
    public boolean isLast() throws SQLException {
        // With no result rows, not even row 1 counts as last, so the method returns false.
        if (!hasResults()) {
            return false;
        }
        if (this.actualResults.finalRow > 0) {
            // A finalRow of 0 means the underlying results are known to be empty. That case falls
            // through to hasNext, which also reports no next row.
            return this.currentRow == (this.actualResults.finalRow - this.parameters);
        }
        return !hasNext();
    }

    /**
     * Does this scroll have any more rows succeeding the current position.
     */
    public boolean hasNext() throws SQLException {
        //the scroll is fully known
        if (this.actualResults.finalRow > -1) {
            // Once the underlying row count is known, the parameter rows at its end are
            // subtracted. With 5 underlying rows and 2 parameters, rows 1 to 3 are results, so
            // hasNext is true only while currentRow is below 3.
            return (this.actualResults.finalRow - this.parameters) > this.currentRow;
        }
        //we've already seen rows beyond the current one
        if (this.highestRow - this.parameters > this.currentRow) {
            return true;
        }
        //we're at the limit, so we need to try to advance and then revert
        int i = 0;
        boolean hasNext = true;
        //advance the scroll to the current row + parameters
        for (; i < this.parameters; i++) {
            if (!this.actualResults.hasNext()) {
                hasNext = false;
                break;
            }
            this.actualResults.next();
            // This records how far the probe has reached, so later calls can answer from
            // highestRow without probing again.
            this.highestRow = Math.max(this.highestRow, this.currentRow + i);
        }
        //if there were no issues, check to see if it can go an additional row
        if (hasNext) {
            // After skipping parameters rows, one more underlying row must exist for there to be
            // another result row; otherwise the rows left over are only parameter rows.
            hasNext = this.actualResults.hasNext();
        }
        //return to the start position
        for (; i > 0; i--) {
            this.actualResults.previous();
        }
        return hasNext;
    }
    
    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getType()
     */
    public int getType() throws SQLException {
        return this.resultSetType;
    }
    
    /** 
     * Skips over the parameter rows
     * @see com.brabelia.jdbc.ResultsImpl#next()
     */
    public boolean next() throws SQLException {
        // The cursor stays put once it is past the last result row. This keeps currentRow from
        // moving into the parameter rows at the end.
        if (!hasResults() || isAfterLast()) {
            return false;
        }
        boolean next = this.actualResults.next();
        this.currentRow++;
        // highestRow is the farthest row the client has reached; hasNext and hasResults both rely
        // on it.
        this.highestRow = Math.max(highestRow, currentRow);
        // The underlying next() can succeed because a parameter row is present, yet the cursor is
        // still past the result rows; in that case false is returned.
        if (isAfterLast()) {
            return false;
        }
        return next;    
    }
    
    /** 
     * Skips over the parameter rows
     * @see com.brabelia.jdbc.ResultsImpl#previous()
     */
    public boolean previous() throws SQLException {
        if (!hasResults() || this.currentRow == 0) {
            return false;
        }
        boolean previous = this.actualResults.previous();
        // The underlying cursor steps back before currentRow is lowered. currentRow is never taken
        // below 0.
        if (this.currentRow > 0) {
            this.currentRow--;
        }
        return previous;
    }

    /**
     * Returns the current row, or 0 when the cursor is after the last row.
     * @see com.brabelia.jdbc.ResultsImpl#getRow()
     * @see java.sql.ResultSet#getRow()
     */
    public int getRow() throws SQLException {
        if (isAfterLast()) {
            return 0;
        }
        return this.currentRow;
    }
    
    public Object getObject(int column) throws SQLException {
        if (isAfterLast()) {
            throw new MMSQLException(JDBCPlugin.Util.getString("StoredProcedureResultsImpl.ResultSet_cursor_is_after_the_last_row._1")); //$NON-NLS-1$
        } 
        // Column numbers above resultColumns hold parameter values. Those are read only through
        // getOutputParamValue.
        if(column > this.resultColumns){
            throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.Invalid_col_index", column)); //$NON-NLS-1$
        }
        this.currentValue = this.actualResults.getObject(column);
        return this.currentValue;
    }
    
    /**
     * @see com.brabelia.jdbc.ResultsImpl#getObject(java.lang.String)
     */
    public Object getObject(String column) throws SQLException {
        this.currentValue = getObject(findColumn(column));
        return this.currentValue;
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getClob(int)
     */
    public Clob getClob(int columnIndex) throws SQLException {
        this.currentValue = getObject(columnIndex);
        if (this.currentValue == null) {
            return null;
        }
        return DataTypeTransformer.getClob(this.currentValue);
    }

    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getClob(String)
     */
    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }
    
    /**
     * Returns just the select symbol values - not the parameter symbols
     */
    public List getCurrentRecord() throws SQLException{
        List wholeRecord = this.actualResults.getCurrentRecord();
        // Only the first resultColumns values are returned. With 5 total columns and 2 parameters,
        // columns 0 to 2 are kept and the parameter values are dropped.
        return wholeRecord.subList(0, this.resultColumns);
    }

	/*
	 * @see com.brabelia.jdbc.ResultsImpl#getOutputParamValue(int)
	 */
	Object getOutputParamValue(int index) throws SQLException {
	    // Valid indexes are resultColumns+1 to resultColumns+parameters. With 3 result columns and
	    // 2 parameters, indexes 4 and 5 are accepted, and index 5 reads the second parameter row.
	    if (index <= this.resultColumns || index > this.resultColumns + this.parameters) {
	        throw new MMSQLException(JDBCPlugin.Util.getString("StoredProcedureResultsImpl.Invalid_parameter_index__{0}_2", index)); //$NON-NLS-1$
	    }
	    int originalRow = this.currentRow;
	    int parameterRow = index - this.resultColumns - 1;
	    // The cursor goes past the result rows to the first parameter row, then steps parameterRow
	    // more rows forward. Afterwards it steps back the same number of rows.
	    afterLast();
	    if (!hasResults()) {
	        // With no result rows next() does not move, so the first parameter row is reached directly.
	        this.actualResults.absolute(1);
	    }
	    for (int i = 0; i < parameterRow; i++) {
	        this.actualResults.next();
        }
	    Object value = this.actualResults.getObject(index);
	    //if skipping any, then move back to the start
	    for (int i = 0; i < parameterRow; i++) {
	        this.actualResults.previous();
        }
	    // The client's row is put back only if there are result rows to return to.
	    if (hasResults()) {
	        absolute(originalRow);
	    }
	    return value;
    }
	
	protected boolean hasResults() throws SQLException {
	    // If the client has already passed at least one row beyond the parameter count, the answer
	    // is known without probing the underlying cursor.
	    if (this.highestRow - this.parameters > 0) {
	        return true;
	    }
	    // Past row 0, hasNext() tells only of the rows after the current one; next() moved the
	    // cursor there only because there are results.
	    return this.currentRow > 0 || hasNext();
	}
    
    /** 
     * @see com.brabelia.jdbc.ResultsImpl#getUpdatedPlanDescription()
     */
    protected Map getUpdatedPlanDescription() {
        return this.actualResults.getUpdatedPlanDescription();
    }

}
