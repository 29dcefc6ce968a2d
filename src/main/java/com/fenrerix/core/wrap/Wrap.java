package com.fenrerix.core.wrap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the proxy implementation to translate the result of a method call.
 * Can be used with an interface extended by {@code WrappingProxy<W>}.
 */
// This annotation is not and should not be aware of an interface.
// In contrast, the WrapperFactory must know the interface.
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
@Inherited
public @interface Wrap {
    /**
     * Class whose registered WrapperFactory wraps the result. A result is wrapped directly only if
     * it is an instance of this class.
     */
    @SuppressWarnings("rawtypes")
    Class value();
}
