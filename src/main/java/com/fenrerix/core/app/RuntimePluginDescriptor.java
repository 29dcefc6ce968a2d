package com.fenrerix.core.app;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extended PluginDescriptor that contains additional runtime information.
 */
public class RuntimePluginDescriptor extends PluginDescriptor {

	private URL url;
	/**
	 * A descriptor counts as enabled until something disables it.
	 */
	private boolean enabled = true;
	private boolean loaded;
	private URL localBundleURL;
	private URL remoteBundleURL;
	private List<PluginManager.PluginReference<?>> plugins = new ArrayList<PluginManager.PluginReference<?>>();
	
	public RuntimePluginDescriptor() {
	}
	
	/**
	 * A null argument leaves all defaults: enabled, not loaded, no URLs and no plugins. Runtime
	 * fields are copied only when the source is itself a RuntimePluginDescriptor.
	 */
	public RuntimePluginDescriptor(final PluginDescriptor pluginDescriptor) {
		if (pluginDescriptor != null) {
			setName(pluginDescriptor.getName());
			setId(pluginDescriptor.getId());
			setVersion(pluginDescriptor.getVersion());
			setDescription(pluginDescriptor.getDescription());
			setSmallIcon(pluginDescriptor.getSmallIcon());
			setLargeIcon(pluginDescriptor.getLargeIcon());
			setChangeNotes(pluginDescriptor.getChangeNotes());
			setVendorName(pluginDescriptor.getVendorName());
			setVendorURL(pluginDescriptor.getVendorURL());
			setVendorEmail(pluginDescriptor.getVendorEmail());
			setVendorLogo(pluginDescriptor.getVendorLogo());
			setMinBeaTunesVersion(pluginDescriptor.getMinBeaTunesVersion());
			setMaxBeaTunesVersion(pluginDescriptor.getMaxBeaTunesVersion());
			setLicenseName(pluginDescriptor.getLicenseName());
			setLicenseURL(pluginDescriptor.getLicenseURL());
			if (pluginDescriptor instanceof RuntimePluginDescriptor) {
				final RuntimePluginDescriptor runtimePluginDescriptor = (RuntimePluginDescriptor)pluginDescriptor;
				url = runtimePluginDescriptor.url;
				enabled = runtimePluginDescriptor.enabled;
				loaded = runtimePluginDescriptor.loaded;
				localBundleURL = runtimePluginDescriptor.localBundleURL;
				remoteBundleURL = runtimePluginDescriptor.remoteBundleURL;
				// Copied into a new list so that addPlugin on this copy does not change the
				// source's list.
				plugins = new ArrayList<PluginManager.PluginReference<?>>(runtimePluginDescriptor.plugins);
			}
			
		}
	}

	/**
	 * States, whether a plugin is enabled or not.
	 * @return true, if the plugin is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * States, whether a plugin was loaded or not.
	 * @return true, if the plugin was loaded, false otherwise
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Sets whether the plugin was loaded or not.
	 * @param loaded if <code>true</code>, the plugin was loaded
	 */
	public void setLoaded(final boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Returns the URL of the plugin bundle.
	 * @return an URL
	 */
	public URL getURL() {
		return url;
	}

	/**
	 * Sets the URL of the plugin bundle.
	 * @param url an URL
	 */
	public void setURL(final URL url) {
		this.url = url;
	}

    /**
     * Returns the location of a remotely stored plugin bundle.
     * @return URL
     */
    public URL getRemoteBundleURL() {
		return remoteBundleURL;
	}

	public void setRemoteBundleURL(final URL remoteBundleURL) {
		this.remoteBundleURL = remoteBundleURL;
	}

	/**
     * Sets the URL of the plugin bundle, when stored locally.
     *
     * @param localBundleURL URL
     */
    public void setLocalBundleURL(final URL localBundleURL) {
        this.localBundleURL = localBundleURL;
    }

    /**
     * Returns the local URL of a plugin bundle.
     * @return URL
     */
    public URL getLocalBundleURL() {
        return localBundleURL;
    }
    /**
     * Returns the lowercased text after the last dot of the local bundle URL, or null when there
     * is no dot. For example, ".../Foo.JAR" gives "jar". localBundleURL must be set, otherwise
     * toString() throws a NullPointerException.
     */
    public String getLocalBundleFormat() {
        final String localURLString = localBundleURL.toString().toLowerCase();
        final int lastIndexOfDot = localURLString.lastIndexOf('.');
        if (lastIndexOfDot != -1) {
            return localURLString.substring(lastIndexOfDot+1);
        } else {
            return null;
        }    }

    /**
     * Read-only view, so new references have to go through addPlugin.
     */
    public List<PluginManager.PluginReference<?>> getPlugins() {
		return Collections.unmodifiableList(plugins);
	}

	public void addPlugin(final PluginManager.PluginReference<?> pluginReference) {
		plugins.add(pluginReference);
	}
	
	@Override
	public String toString() {
		return "RuntimePluginDescriptor[" +
				"name=" + getName() +
                ",id=" + getId() +
				",version=" + getVersion() +
				",min-beatunes-version=" + getMinBeaTunesVersion() +
				",max-beatunes-version=" + getMaxBeaTunesVersion() +
				",url=" + url +
                ",localBundleURL=" + localBundleURL +
                ",remoteBundleURL=" + remoteBundleURL +
				"]";
	}

}
