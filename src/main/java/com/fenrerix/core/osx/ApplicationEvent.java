/*
 * Event passed to listeners, carrying a filename and a handled flag.
 */
package com.fenrerix.core.osx;

public interface ApplicationEvent {

    public boolean isHandled();
    public void setHandled(boolean b);

    public String getFilename();

}
