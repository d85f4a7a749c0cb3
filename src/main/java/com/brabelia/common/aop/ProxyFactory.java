package com.brabelia.common.aop;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;

/**
 * Makes objects of subclasses generated at run time.
 */
public class ProxyFactory {

    /**
     * One generated subclass per class; it is read and written only inside the synchronized
     * extend.
     */
    private static final Map proxyClasses = new HashMap();

    /**
     * Generates a subclass of cls in its package, once, and calls its constructor taking types with args.
     */
    public static synchronized Object extend(Class cls, Class[] types, Object[] args) {
        try {
            Class proxyClass = (Class) proxyClasses.get(cls);
            if (proxyClass == null) {
                // The opening strategy copies the superclass constructors as public ones, which
                // getConstructor then finds; the private lookup defines the subclass in cls's own
                // package.
                proxyClass = new ByteBuddy()
                    .subclass(cls, ConstructorStrategy.Default.IMITATE_SUPER_CLASS_OPENING)
                    .make()
                    .load(cls.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(MethodHandles.privateLookupIn(cls, MethodHandles.lookup())))
                    .getLoaded();
                proxyClasses.put(cls, proxyClass);
            }
            // A constructor that throws surfaces as InvocationTargetException, which is wrapped
            // below like any other reflective failure.
            return proxyClass.getConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
