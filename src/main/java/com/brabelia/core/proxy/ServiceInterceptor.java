package com.brabelia.core.proxy;

/**
 * Runs around the calls made to a service.
 */
public interface ServiceInterceptor {

    /**
     * @return the call's result, usually after invocation.invokeNext()
     */
    Object invoke(ServiceInvocation invocation) throws Throwable;
}
