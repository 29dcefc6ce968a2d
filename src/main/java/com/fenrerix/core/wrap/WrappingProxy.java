package com.fenrerix.core.wrap;

/**
 * Target interface for a wrapper factory.
 */
public interface WrappingProxy<T> {

    /**
     * Sets the source.
     *
     * @param target source
     */
    public void setSource(final T target);

    /**
     * Returns the original source.
     *
     * @return source object
     */
    public T getSource();

    /**
     * Registers a {@code WrapperFactory} for the given class.
     * A wrapped result of a method call will be wrapped with the
     * factory corresponding to the class named in the method's {@code Wrap} annotation.
     *
     * @param wrappedClass wrapped class
     * @param factory factory to be used
     */
    @SuppressWarnings("rawtypes")
    public void registerFactory(final Class wrappedClass, final WrapperFactory factory);

    /**
     * Returns the factory registered for a given class.
     *
     * @param wrappedClass class
     * @return factory
     */
    @SuppressWarnings("rawtypes")
    public WrapperFactory getFactory(final Class wrappedClass);

}
