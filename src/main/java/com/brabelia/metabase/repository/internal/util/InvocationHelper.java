package com.brabelia.metabase.repository.internal.util;

import com.brabelia.core.proxy.ServiceInvocation;

/**
 * Reads what a repository call is about from its invocation.
 */
public class InvocationHelper {

    /**
     * @return whether the call changes what the indexing service must know: add, checkin and remove
     */
    public static boolean requiresIndexing(String methodName) {
        // Any other method, such as lock, sends no request even when it returns a model.
        return "add".equals(methodName) || "checkin".equals(methodName) || "remove".equals(methodName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * @return the call's String argument, the repository path
     */
    public static String getPath(ServiceInvocation invocation) {
        // The first String argument wins. A call without one gives null.
        return (String) argument(invocation, String.class);
    }

    /**
     * @return the call's byte[] argument, or null where it has none
     */
    public static byte[] getContent(ServiceInvocation invocation) {
        // Null for calls such as remove, which pass no content.
        return (byte[]) argument(invocation, byte[].class);
    }

    /**
     * Returns the first argument that is an instance of type. Null arguments never match, and a
     * null argument array gives null.
     */
    private static Object argument(ServiceInvocation invocation, Class type) {
        Object[] args = invocation.getArguments();
        for (int i = 0; args != null && i < args.length; i++) {
            if (type.isInstance(args[i])) {
                return args[i];
            }
        }
        return null;
    }
}
