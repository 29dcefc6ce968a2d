/*
 * Builds JDK dynamic proxies that forward calls to a source object and can replace results with
 * wrapped versions. Each proxy also implements WrappingProxy, so callers can read or swap the
 * source and register factories at run time. When a forwarded interface method carries @Wrap and a
 * factory is registered for its class, the result goes through the matching wrap overload. The
 * factories map is kept by reference, so registrations land in the caller's map and reach every
 * proxy built with it.
 */
package com.fenrerix.core.wrap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for wrapping proxies.
 */
public final class WrappingProxyFactory {

    private static final Logger logger = LoggerFactory.getLogger(WrappingProxyFactory.class);

    /**
     * Creates a wrapping proxy for a given source object.
     *
     * @param factories factories map
     * @param source source
     * @param interfaces interfaces to be supported by the proxy (must contain {@code W})
     * @param <W> source class
     * @return proxy
     */
    @SuppressWarnings("unchecked")
    public final <W> W create(final Map<Class, WrapperFactory> factories, final W source, final Class... interfaces) {
        // Example: two interfaces give a three-element array with WrappingProxy last, at index 2.
        final Class<?>[] allInterfaces = new Class[interfaces.length+1];
        System.arraycopy(interfaces, 0, allInterfaces, 0, interfaces.length);
        allInterfaces[allInterfaces.length-1] = WrappingProxy.class;
        return (W) Proxy.newProxyInstance(
                WrappingProxyFactory.class.getClassLoader(),
                allInterfaces,
                new TunesLibraryInvocationHandler(source, factories));
    }

    private static class TunesLibraryInvocationHandler<W> implements InvocationHandler {

        private W target;
        private Map<Class, WrapperFactory> factories;

        private TunesLibraryInvocationHandler(final W target, final Map<Class, WrapperFactory> factories) {
            this.target = target;
            this.factories = factories;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            // Only WrappingProxy's four methods are answered here; setSource and registerFactory
            // return null. Object methods such as equals and toString are declared by Object, so
            // they are forwarded to the source as well.
            if (method.getDeclaringClass() == WrappingProxy.class) {
                // WrappingProxy Method Implementation
                if (method.equals(WrappingProxy.class.getMethod("getSource")))
                    return target;
                else if (method.equals(WrappingProxy.class.getMethod("setSource", new Class[]{Object.class})))
                    target = (W) args[0];
                else if (method.equals(WrappingProxy.class.getMethod("registerFactory", new Class[]{Class.class, WrapperFactory.class})))
                    factories.put((Class) args[0], (WrapperFactory)args[1]);
                else if (method.equals(WrappingProxy.class.getMethod("getFactory", new Class[]{Class.class}))) {
                    return factories.get(args[0]);
                }
                return null;
            } else {
                return invokeWrapped(method, args);
            }
        }

        private Object invokeWrapped(final Method method, final Object[] args) throws Throwable {
            Object result = null;
            // InvocationTargetException is unwrapped below, so callers see the exception the
            // source threw rather than the reflection wrapper.
            try {
                // The public method is looked up on the source's runtime class by name and
                // parameter types, so the source only needs matching signatures. A miss throws
                // NoSuchMethodException, which the proxy reports as UndeclaredThrowableException
                // unless the interface method declares it.
                final Method callMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
                result = callMethod.invoke(target, args);
                if (result != null) {
                    // The annotation is read from the interface method that was called, not from
                    // the source's method.
                    Wrap wrapAnnotation = method.getAnnotation(Wrap.class);
                    if (wrapAnnotation != null) {
                        final Class<?> returnType = wrapAnnotation.value();
                        final WrapperFactory<Object> factory = factories.get(returnType);
                        if (factory != null) {
                            // Order matters: List precedes Collection, Collection precedes
                            // Iterable and ListIterator precedes Iterator, since each is a
                            // subtype.
                            if (returnType.isInstance(result)) {
                                // A result that is itself an instance of the annotated class is
                                // wrapped as a single object before any container type is checked.
                                result = factory.wrap(result);
                            } else if (result instanceof List) {
                                result = factory.wrap((List)result);
                            } else if (result instanceof Collection) {
                                result = factory.wrap((Collection)result);
                            } else if (result instanceof Iterable) {
                                result = factory.wrap((Iterable)result);
                            } else if (result instanceof ListIterator) {
                                result = factory.wrap((ListIterator)result);
                            } else if (result instanceof Iterator) {
                                result = factory.wrap((Iterator)result);
                            } else {
                                // No overload fits, so the error is logged and the result is
                                // returned unwrapped.
                                logger.error("Failed to warp result of method " + method);
                            }
                        }
                    }
                }
            } catch (final InvocationTargetException e) {
                // unwrap...
                throw e.getTargetException();
            }
            // Null results, methods without @Wrap, and annotated methods without a registered
            // factory all return the source's result unchanged.
            return result;
        }

    }
}
