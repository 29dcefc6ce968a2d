package com.fenrerix.core.app;

/**
 * Part of an application that is initialized after creation and shut down with the application.
 *
 * @param <T> type of the application
 */
public interface ApplicationComponent<T extends ApplicationComponent> {

    T getApplication();

    void setApplication(T application);

    String getId();

    void init();

    void shutdown();
}
