package com.fenrerix.core.rdf;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing a reader closes its underlying input.
 */
public interface StatementReader extends Closeable {

    /**
     * @return Returns <tt>true</tt>, if values should be cached.
     */
    boolean isValueCaching();

    /**
     * Sets the value caching. If <tt>true</tt>, values should be cached. The cache
     * costs memory, but saves memory on strings that tend to be often duplicated
     * in RDF files. Default is <tt>true</tt>.
     *
     * @param valueCaching
     *         <tt>true</tt>, if values should be cached.
     */
    void setValueCaching(boolean valueCaching);

    /**
     * Returns the next statement, or null once the input is exhausted.
     */
    Statement readStatement() throws IOException;

}
