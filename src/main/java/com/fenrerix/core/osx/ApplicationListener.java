/*
 * Callbacks for application-level events (about, open, open file, preferences, print, quit,
 * reopen), each receiving an ApplicationEvent.
 */
package com.fenrerix.core.osx;

public interface ApplicationListener {

    void handleAbout( ApplicationEvent event );
    void handleOpenApplication( ApplicationEvent event );
    void handleOpenFile( ApplicationEvent event );
    void handlePreferences( ApplicationEvent event );
    void handlePrintFile( ApplicationEvent event );
    void handleQuit( ApplicationEvent event );
    void handleReOpenApplication( ApplicationEvent event );

}
