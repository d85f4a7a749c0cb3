/*
 * Wraps a ResultSetMetaData in a JDK dynamic proxy that hides every column past actualColumnCount.
 * getColumnCount answers that cap. A call whose first argument is an Integer above the cap is
 * logged at fine level and fails with MMSQLException. Every other call goes to the delegate.
 */
package com.brabelia.jdbc;

import com.brabelia.jdbc.api.ResultSetMetaData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 * Metadata that shows only the first columns of another metadata.
 */
public class FilteredResultsMetadata implements InvocationHandler {

    private final ResultSetMetaData delegate;

    private final int actualColumnCount;

    private final Logger logger;

    FilteredResultsMetadata(ResultSetMetaData delegate, int actualColumnCount, Logger logger) {
        this.delegate = delegate;
        this.actualColumnCount = actualColumnCount;
        this.logger = logger;
    }

    /**
     * @return metadata showing only the first actualColumnCount columns of delegate
     */
    public static ResultSetMetaData newInstance(ResultSetMetaData delegate, int actualColumnCount, Logger logger) {
        return (ResultSetMetaData) Proxy.newProxyInstance(FilteredResultsMetadata.class.getClassLoader(),
            new Class[] {ResultSetMetaData.class}, new FilteredResultsMetadata(delegate, actualColumnCount, logger));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("getColumnCount")) { //$NON-NLS-1$
            return this.actualColumnCount;
        }
        // Only the first argument is checked, and only its upper bound. With a cap of 3,
        // getColumnName(4) fails here, while 0 passes through to the delegate. The null test
        // covers methods without arguments, for which the proxy passes null.
        if (args != null && args[0] instanceof Integer && ((Integer) args[0]).intValue() > this.actualColumnCount) {
            String msg = JDBCPlugin.Util.getString("ResultsImpl.Invalid_col_index", args[0]); //$NON-NLS-1$
            this.logger.fine(msg);
            throw new MMSQLException(msg);
        }
        try {
            return method.invoke(this.delegate, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets the caller see the delegate's own SQLException.
            // InvocationTargetException is not declared by the interface, so the proxy would
            // otherwise wrap it in UndeclaredThrowableException.
            throw e.getTargetException();
        }
    }
}
