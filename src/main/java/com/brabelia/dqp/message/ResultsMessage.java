package com.brabelia.dqp.message;

import com.brabelia.api.exception.BrabeLiaException;

import java.util.List;
import java.util.Map;

/**
 * What the server answers for one query: its rows and columns, and what it says of them.
 */
public class ResultsMessage {

    /**
     * Stored as given; ResultsImpl reads this same list, so later changes to it show through the
     * cursor.
     */
    private final List results;

    private final String[] columnNames;

    private final String[] dataTypes;

    /**
     * -1 until setFinalRow is called; ResultsImpl copies the value once, when it is built.
     */
    private int finalRow = -1;

    /**
     * Null until set.
     */
    private List parameters;

    /**
     * Null until set; ResultsImpl turns these into a chain of SQLWarnings that keeps only their
     * messages.
     */
    private List warnings;

    private BrabeLiaException exception;

    private Map planDescription;

    /**
     * @param results the rows, each a List of values
     * @param dataTypes the JDBC type names of the columns
     */
    public ResultsMessage(List results, String[] columnNames, String[] dataTypes) {
        this.results = results;
        this.columnNames = columnNames;
        this.dataTypes = dataTypes;
    }

    public List getResults() {
        return this.results;
    }

    public String[] getColumnNames() {
        return this.columnNames;
    }

    public String[] getDataTypes() {
        return this.dataTypes;
    }

    /**
     * @return the number of rows, or -1 where the server did not say
     */
    public int getFinalRow() {
        return this.finalRow;
    }

    public void setFinalRow(int finalRow) {
        this.finalRow = finalRow;
    }

    public List getParameters() {
        return this.parameters;
    }

    public void setParameters(List parameters) {
        this.parameters = parameters;
    }

    /**
     * @return the warnings, as Exceptions, or null
     */
    public List getWarnings() {
        return this.warnings;
    }

    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }

    public BrabeLiaException getException() {
        return this.exception;
    }

    public void setException(BrabeLiaException exception) {
        this.exception = exception;
    }

    public Map getPlanDescription() {
        return this.planDescription;
    }

    public void setPlanDescription(Map planDescription) {
        this.planDescription = planDescription;
    }
}
