/*
 * Declares a contract for reading an input stream into an XmlBeans object of type T.
 */
package com.fenrerix.core;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public interface XmlObjectFactory<T extends XmlObject> {

    /**
     * Failures surface as XmlException or IOException rather than as a null result.
     */
    T parse(final InputStream source) throws XmlException, IOException;
}
