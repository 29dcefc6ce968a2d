package com.fenrerix.core.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Remote list of installable plugins. The document at the repository URL holds one
 * <code>plugins</code> element per plugin inside its root, with the header elements of a
 * <code>plugin.xml</code> and a <code>bundle-url</code> element, absolute or relative to the
 * repository URL (see README). Repositories are equal by URL.
 */
public class PluginRepository {

    private final PluginManager<?> manager;
    private final URL url;
    private List<RuntimePluginDescriptor> pluginDescriptors = Collections.emptyList();

    public PluginRepository(final PluginManager<?> manager, final URL url) {
        this.manager = manager;
        this.url = url;
    }

    /**
     * Descriptors read by the last successful {@link #loadPluginDescriptors()}, empty before.
     *
     * @return descriptors
     */
    public List<RuntimePluginDescriptor> getPluginDescriptors() {
        return pluginDescriptors;
    }

    /**
     * Fetches the repository document and replaces the descriptors with the ones it lists.
     *
     * @throws IOException if the document cannot be fetched or parsed
     */
    public void loadPluginDescriptors() throws IOException {
        final URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", manager.getUserAgent());
        connection.setConnectTimeout(PluginManager.DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(PluginManager.DEFAULT_READ_TIMEOUT);
        final Document document;
        try (InputStream in = connection.getInputStream()) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse plugin repository " + url + ": " + e, e);
        }
        final List<RuntimePluginDescriptor> descriptors = new ArrayList<>();
        final NodeList pluginsElements = document.getDocumentElement().getElementsByTagName("plugins");
        for (int i = 0; i < pluginsElements.getLength(); i++) {
            final Element plugins = (Element) pluginsElements.item(i);
            final RuntimePluginDescriptor descriptor = new RuntimePluginDescriptor();
            descriptor.setId(childText(plugins, "id"));
            descriptor.setName(childText(plugins, "name"));
            descriptor.setDescription(childText(plugins, "description"));
            descriptor.setVersion(toVersion(childText(plugins, "version")));
            final Element applicationVersion = child(plugins, "beatunes-version");
            if (applicationVersion != null) {
                descriptor.setMinBeaTunesVersion(toVersion(childText(applicationVersion, "min")));
                descriptor.setMaxBeaTunesVersion(toVersion(childText(applicationVersion, "max")));
            }
            final String bundleURL = childText(plugins, "bundle-url");
            if (bundleURL != null) descriptor.setRemoteBundleURL(new URL(url, bundleURL));
            descriptors.add(descriptor);
        }
        this.pluginDescriptors = descriptors;
    }

    private static Version toVersion(final String version) {
        return version == null ? null : new Version(version);
    }

    private static String childText(final Element parent, final String name) {
        final Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    private static Element child(final Element parent, final String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) return (Element) node;
        }
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        // compares the URL strings, as URL.equals resolves host names
        return o instanceof PluginRepository && url.toExternalForm().equals(((PluginRepository) o).url.toExternalForm());
    }

    @Override
    public int hashCode() {
        return url.toExternalForm().hashCode();
    }
}
