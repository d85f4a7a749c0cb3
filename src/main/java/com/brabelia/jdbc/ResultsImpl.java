/*
 * Keeps a 1-based cursor over the row list of one ResultsMessage, with every row already in
 * memory. next and hasNext move the cursor forward and set finalRow to the row count once the end
 * is reached. previous, absolute and afterLast are built from those single steps. getObject and
 * findColumn read the row under the cursor through getCurrentRecord. Metadata and warnings are
 * built from the message when first asked for.
 */
package com.brabelia.jdbc;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.dqp.message.ResultsMessage;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A scrollable cursor over the rows of a ResultsMessage.
 */
public class ResultsImpl {

    private static final Logger logger = Logger.getLogger("com.brabelia.jdbc"); //$NON-NLS-1$

    /** The current row, 1 based; 0 before the first row. */
    protected int currentRow;

    protected Object currentValue;

    protected int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;

    /** The number of rows, -1 until it is known. */
    protected int finalRow;

    private final ResultsMessage resultsMsg;

    private final List rows;

    private ResultSetMetaData metadata;

    private boolean closed;

    public ResultsImpl(ResultsMessage resultsMsg, MMStatement statement) {
        this.resultsMsg = resultsMsg;
        this.rows = resultsMsg.getResults();
        this.finalRow = resultsMsg.getFinalRow();
    }

    public boolean hasNext() throws SQLException {
        // Reaching the end replaces whatever the message said with rows.size(). With three rows
        // and currentRow 3, this returns false and finalRow becomes 3.
        if (this.currentRow < this.rows.size()) {
            return true;
        }
        this.finalRow = this.rows.size();
        return false;
    }

    public boolean next() throws SQLException {
        if (hasNext()) {
            this.currentRow++;
            return true;
        }
        // Past the end, the cursor parks at finalRow + 1, which hasNext has just set to the row
        // count, so repeated calls keep it one past the last row.
        this.currentRow = this.finalRow + 1;
        return false;
    }

    public boolean previous() throws SQLException {
        // The cursor stops at 0. From row 1 it moves to 0 and returns false, because 0 is before
        // the first row.
        if (this.currentRow > 0) {
            this.currentRow--;
        }
        return this.currentRow > 0;
    }

    public boolean isLast() throws SQLException {
        // currentRow must be above 0, so an empty row list is never on its last row.
        return this.currentRow > 0 && this.currentRow == this.rows.size();
    }

    public boolean isAfterLast() throws SQLException {
        // With three rows and the cursor at 4, hasNext is false and isLast is false, so this
        // answers true. Calling hasNext here also resets finalRow to the row count.
        return this.currentRow > 0 && !hasNext() && !isLast();
    }

    public void afterLast() throws SQLException {
        while (next()) {
        }
    }

    /**
     * Moves to the given row, 0 being before the first, through next() and previous().
     */
    public boolean absolute(int row) throws SQLException {
        // The cursor first steps back while above the target, then forward while below it. From 4
        // with three rows, absolute(2) goes back to 3, then to 2, and returns true. absolute(10)
        // stops at 4 and returns false. absolute(0) or a negative row stops at 0 and returns
        // false.
        while (this.currentRow > row && previous()) {
        }
        while (this.currentRow < row && next()) {
        }
        return this.currentRow == row && row > 0;
    }

    public Object getObject(int column) throws SQLException {
        List record = getCurrentRecord();
        // Columns are bounded by the size of the current row, not by the metadata.
        if (column < 1 || column > record.size()) {
            throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.Invalid_col_index", column)); //$NON-NLS-1$
        }
        this.currentValue = record.get(column - 1);
        return this.currentValue;
    }

    public Object getObject(String column) throws SQLException {
        return getObject(findColumn(column));
    }

    public int findColumn(String columnName) throws SQLException {
        String[] names = this.resultsMsg.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            // Matching ignores case, and where names repeat the first one wins. The result is
            // 1-based.
            if (names[i].equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.Invalid_col_index", columnName)); //$NON-NLS-1$
    }

    public List getCurrentRecord() throws SQLException {
        // A closed set is checked first, so it fails even where the cursor is on a row. Only this
        // method, and so getObject, reads the closed flag.
        if (this.closed) {
            throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.The_result_set_is_closed")); //$NON-NLS-1$
        }
        // Both positions off the rows fail: 0 before the first row and rows.size() + 1 after the
        // last.
        if (this.currentRow < 1 || this.currentRow > this.rows.size()) {
            throw new MMSQLException(JDBCPlugin.Util.getString("ResultsImpl.The_cursor_is_not_on_a_row")); //$NON-NLS-1$
        }
        return (List) this.rows.get(this.currentRow - 1);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // The metadata is built once and cached for later calls.
        if (this.metadata == null) {
            this.metadata = new ResultsMetadata(this.resultsMsg.getColumnNames(), this.resultsMsg.getDataTypes());
        }
        return this.metadata;
    }

    /**
     * @return the number of rows that the server sent in the message
     */
    public int getFetchSize() throws SQLException {
        return this.rows.size();
    }

    public SQLWarning getWarnings() throws SQLException {
        List warnings = this.resultsMsg.getWarnings();
        if (warnings == null || warnings.isEmpty()) {
            return null;
        }
        // The first message becomes the head of the chain, and setNextWarning appends each later
        // one at the end, keeping the list's order. Only the message text is copied.
        Iterator it = warnings.iterator();
        SQLWarning first = new SQLWarning(((Exception) it.next()).getMessage());
        while (it.hasNext()) {
            first.setNextWarning(new SQLWarning(((Exception) it.next()).getMessage()));
        }
        return first;
    }

    public BrabeLiaException getException() {
        return this.resultsMsg.getException();
    }

    protected Map getUpdatedPlanDescription() {
        return this.resultsMsg.getPlanDescription();
    }

    public void close() throws SQLException {
        this.closed = true;
    }

    protected Logger getLogger() {
        return logger;
    }
}
