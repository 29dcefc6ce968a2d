/*
 * Declares a closeable sink that accepts RDF statements one at a time.
 */
package com.fenrerix.core.rdf;

import java.io.Closeable;
import java.io.IOException;

public interface StatementWriter extends Closeable {

    void write(Statement statement) throws IOException;

}
