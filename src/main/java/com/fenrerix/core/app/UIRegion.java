package com.fenrerix.core.app;

/**
 * Specifies a region in the user interface, as exposed by the application.
 * For example a menu, a submenu, a popup-menu etc.
 * The region is referenced by its string based path.
 */
public interface UIRegion {

    /**
     * Path identifying the region; the constructors of RelativeActionLocation hand it to
     * ActionLocation as ui.
     */
    String getPath();
    
}
