package com.fenrerix.core.app;

/**
 * A plugin that describes itself.
 */
public interface Plugin {

    PluginDescriptor getPluginDescriptor();
}
