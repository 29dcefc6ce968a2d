/*
 * Static wrappers that resolve com.apple.eio.FileManager by reflection on each call, so nothing
 * here needs that class at compile or load time; each passes one File to the same-named static
 * method and returns its Boolean result.
 */
package com.fenrerix.core.osx;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;

/**
 * Helps to bridge the gap to Apple's FileManager, accessed via reflection.
 *
*/
public class FileManager {

    private FileManager() {};

    public static boolean moveToTrash( final File file ) throws FileNotFoundException {
        try {
            return (Boolean)Class.forName("com.apple.eio.FileManager").getMethod("moveToTrash", new Class<?>[]{ File.class }).invoke( null, new Object[]{file} );
        } catch( InvocationTargetException e ) {
            // Unwrap the target's exception so FileNotFoundException and runtime exceptions reach
            // callers unchanged; other causes become an Error.
            if ( e.getCause() instanceof FileNotFoundException )
                throw (FileNotFoundException)e.getCause();
            else if ( e.getCause() instanceof RuntimeException )
                throw (RuntimeException)e.getCause();
            else
                throw new Error( e );
        } catch ( Exception e ) {
            // Covers lookup failures, such as a JVM without the Apple class, which surface as an
            // Error.
            throw new Error( e );
        }
    }

    public static boolean revealInFinder( final File file ) throws FileNotFoundException {
        try {
            return (Boolean)Class.forName("com.apple.eio.FileManager").getMethod("revealInFinder", new Class<?>[]{ File.class }).invoke( null, new Object[]{file} );
        } catch( InvocationTargetException e ) {
            // Same unwrapping as in moveToTrash.
            if ( e.getCause() instanceof FileNotFoundException )
                throw (FileNotFoundException)e.getCause();
            else if ( e.getCause() instanceof RuntimeException )
                throw (RuntimeException)e.getCause();
            else
                throw new Error( e );
        } catch ( Exception e ) {
            throw new Error( e );
        }
    }
}
