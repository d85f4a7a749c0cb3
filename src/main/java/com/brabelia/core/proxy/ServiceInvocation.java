package com.brabelia.core.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One call to a service method, with the interceptors still to run around it.
 */
public class ServiceInvocation {

    private final Object target;

    private final Method method;

    private final Object[] arguments;

    private final List interceptors;

    /**
     * Starts at 0 and only grows, so each invocation passes through its interceptors once.
     */
    private int nextInterceptor;

    /**
     * @param interceptors the ServiceInterceptors to run, in order, before the method itself
     */
    public ServiceInvocation(Object target, Method method, Object[] arguments, List interceptors) {
        this.target = target;
        this.method = method;
        this.arguments = arguments;
        this.interceptors = interceptors;
    }

    public String getMethodName() {
        return this.method.getName();
    }

    public Object[] getArguments() {
        return this.arguments;
    }

    /**
     * Runs the next interceptor, or else the method on the target.
     */
    public Object invokeNext() throws Throwable {
        if (this.nextInterceptor < this.interceptors.size()) {
            // Incrementing before the call lets the interceptor's own invokeNext reach the
            // following interceptor, not itself again.
            return ((ServiceInterceptor) this.interceptors.get(this.nextInterceptor++)).invoke(this);
        }
        try {
            return this.method.invoke(this.target, this.arguments);
        } catch (InvocationTargetException e) {
            // Unwrapped so that callers see the method's own exception, not the reflection
            // wrapper.
            throw e.getTargetException();
        }
    }
}
