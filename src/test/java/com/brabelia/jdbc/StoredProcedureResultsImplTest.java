/*
 * Tests that StoredProcedureResultsImpl shows only the result rows and columns of a procedure's
 * ResultsMessage, while it reads OUT parameter values from the trailing rows. The results helper
 * builds a message whose first resultRows rows hold the result set and whose later rows each carry
 * one OUT value in a column of its own. It wraps the message in a ResultsImpl and hands both to
 * newInstance, keeping them in msg and actual so tests can change or inspect them. The cases cover
 * cursor movement, column access, parameter lookup, metadata, delegation and the proxied
 * construction path.
 */
package com.brabelia.jdbc;

import static org.junit.Assert.*;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.aop.AOP;
import com.brabelia.dqp.message.ResultsMessage;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class StoredProcedureResultsImplTest {

    /**
     * Message built by the last results call; later tests change its exception, warnings,
     * parameters and plan, and expect the wrapper to see the changes.
     */
    private ResultsMessage msg;

    /**
     * The ResultsImpl under the last wrapper, kept so a test can check that closing the wrapper
     * closes it as well.
     */
    private ResultsImpl actual;

    /** A procedure with columns NAME and QTY, resultRows rows (row i: "r" + i, i), and OUT parameters valued 100, 101, ... */
    private StoredProcedureResultsImpl results(int resultRows, int parameters, boolean finalRowKnown) throws SQLException {
        List rows = new ArrayList();
        for (int i = 1; i <= resultRows + parameters; i++) {
            // Each row starts as all nulls at the full width of 2 + parameters, so set works at
            // any column index.
            List row = new ArrayList(Collections.nCopies(2 + parameters, null));
            if (i <= resultRows) {
                row.set(0, "r" + i);
                row.set(1, i);
            } else {
                // Parameter row k (k = i - resultRows, counting from 1) puts the value 99 + k in
                // zero-based column 1 + k. So results(2, 1) ends with [null, null, 100], and with
                // two parameters the last rows are [null, null, 100, null] and [null, null, null,
                // 101].
                row.set(1 + i - resultRows, 99 + i - resultRows);
            }
            rows.add(row);
        }
        String[] names = {"NAME", "QTY", "OUT1", "OUT2"};
        String[] types = {"VARCHAR", "INTEGER", "INTEGER", "INTEGER"};
        // copyOf keeps only the first 2 + parameters names and types, so at most two parameters
        // fit.
        this.msg = new ResultsMessage(rows, Arrays.copyOf(names, 2 + parameters), Arrays.copyOf(types, 2 + parameters));
        // When finalRowKnown is false the final row is left unknown as -1; tests run both ways, so
        // last-row detection must not depend on it.
        this.msg.setFinalRow(finalRowKnown ? rows.size() : -1);
        this.actual = new ResultsImpl(this.msg, null);
        // The total column count and the parameter count are passed separately; the tests expect
        // only the first 2 columns and the first resultRows rows to be visible.
        return StoredProcedureResultsImpl.newInstance(null, this.actual, 2 + parameters, parameters, this.msg, null);
    }

    private static void assertFails(String message, ThrowingRunnable call) {
        // Checks both the exception type and its exact message.
        assertEquals(message, assertThrows(MMSQLException.class, call).getMessage());
    }

    @Test
    public void walksOnlyTheResultRows() throws SQLException {
        // Shapes are {resultRows, parameters}: three rows with one parameter, a single row that is
        // both first and last, and two rows with two parameters, each run with the final row known
        // and unknown.
        for (int[] shape : new int[][] {{3, 1}, {1, 1}, {2, 2}}) {
            for (boolean known : new boolean[] {true, false}) {
                StoredProcedureResultsImpl results = results(shape[0], shape[1], known);
                List seen = new ArrayList();
                while (results.next()) {
                    seen.add(results.getObject(1));
                    assertEquals(results.getRow() == 1, results.isFirst());
                    assertEquals(results.getRow() == shape[0], results.isLast());
                    // hasNext must be false on the last result row even though parameter rows
                    // follow it in the message.
                    assertEquals(results.getRow() < shape[0], results.hasNext());
                }
                assertEquals(Arrays.asList("r1", "r2", "r3").subList(0, shape[0]), seen);
                // After the loop the cursor sits after the last result row, where getRow reports
                // 0. next stays false, and previous goes back to the last result row, not to a
                // parameter row.
                assertEquals(0, results.getRow());
                assertFalse(results.next());
                assertTrue(results.previous());
                assertEquals(shape[0], results.getRow());
                assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, results.getType());
            }
        }
    }

    @Test
    public void readsTheCurrentRow() throws SQLException {
        StoredProcedureResultsImpl results = results(2, 1, true);
        results.next();
        assertEquals("r1", results.getObject(1));
        // Column labels match without regard to case: "qty" finds QTY.
        assertEquals(1, results.getObject("qty"));
        assertEquals("r1", results.getClob("NAME").getSubString(1, 2));
        assertEquals(Arrays.asList("r1", 1), results.getCurrentRecord());
        // Column 3 is OUT1, which is hidden from the result columns, so it counts as invalid.
        assertFails("Invalid column: 3", () -> results.getObject(3));
        assertFails("A value of type java.lang.Integer cannot be read as a Clob.", () -> results.getClob(2));
        results.next();
        // Two more next calls move past row 2 to after the last row, where reads fail.
        results.next();
        assertFails("The ResultSet cursor is after the last row.", () -> results.getObject(1));
    }

    @Test
    public void readsOutParameters() throws SQLException {
        StoredProcedureResultsImpl results = results(3, 2, false);
        results.next();
        results.next();
        // Parameter indexes follow the result columns, 3 and 4 here; reading them leaves the
        // cursor on row 2.
        assertEquals(100, results.getOutputParamValue(3));
        assertEquals(101, results.getOutputParamValue(4));
        assertEquals(2, results.getRow());
        assertEquals("r2", results.getObject(1));
        // Index 2 is a result column and 5 lies past the full width, so both are rejected.
        for (int index : new int[] {2, 5}) {
            assertFails("Invalid parameter index: " + index, () -> results.getOutputParamValue(index));
        }
        // With no result rows, next is false at once, but the parameters can still be read, in any
        // order.
        StoredProcedureResultsImpl noRows = results(0, 2, true);
        assertFalse(noRows.next());
        assertEquals(101, noRows.getOutputParamValue(4));
        assertEquals(100, noRows.getOutputParamValue(3));
    }

    @Test
    public void metadataShowsOnlyTheResultColumns() throws SQLException {
        ResultSetMetaData metadata = results(1, 2, true).getMetaData();
        // Only NAME and QTY count; OUT1 and OUT2 are hidden.
        assertEquals(2, metadata.getColumnCount());
        assertEquals("QTY", metadata.getColumnName(2));
        assertEquals(Types.INTEGER, metadata.getColumnType(2));
        assertFails("Invalid column: 3", () -> metadata.getColumnName(3));
    }

    @Test
    public void answersFromTheUnderlyingResultsAndMessage() throws SQLException {
        StoredProcedureResultsImpl results = results(2, 1, true);
        BrabeLiaException exception = new BrabeLiaException("partial results");
        // These changes come after the wrapper was built, so it must read them from the message
        // when asked.
        this.msg.setException(exception);
        this.msg.setWarnings(Arrays.asList(new Exception("first"), new Exception("second")));
        this.msg.setParameters(Arrays.asList("OUT1"));
        this.msg.setPlanDescription(Collections.singletonMap("cost", 3));
        assertSame(exception, results.getException());
        // The two warnings come back chained: getWarnings gives "first", and its next warning is
        // "second".
        assertEquals("second", results.getWarnings().getNextWarning().getMessage());
        assertEquals(Arrays.asList("OUT1"), results.getParameters());
        assertEquals(Collections.singletonMap("cost", 3), results.getUpdatedPlanDescription());
        // The expected fetch size 3 equals the message's total row count here: two result rows
        // plus one parameter row.
        assertEquals(3, results.getFetchSize());
        assertNull(results.getStatement());
        results.next();
        // Closing the wrapper also closes the underlying ResultsImpl, so a later read on actual
        // fails.
        results.close();
        assertFails("The result set is closed.", () -> this.actual.getCurrentRecord());
    }

    @Test
    public void newInstanceMakesAGeneratedSubclassWithProxiesOn() throws SQLException {
        assertEquals(StoredProcedureResultsImpl.class, results(1, 1, true).getClass());
        // The property is cleared in finally so later tests get the plain class again.
        System.setProperty(AOP.USE_PROXY_PROPERTY, "true");
        try {
            StoredProcedureResultsImpl results = results(1, 1, true);
            // With proxies on, a generated subclass comes back, and it must behave like the plain
            // one.
            assertNotEquals(StoredProcedureResultsImpl.class, results.getClass());
            assertTrue(results.next());
            assertTrue(results.isLast());
            assertEquals(100, results.getOutputParamValue(3));
        } finally {
            System.clearProperty(AOP.USE_PROXY_PROPERTY);
        }
    }
}
