/*
 * Plain mutable holder for a plugin's metadata: each property is a private field with a getter,
 * and a setter that stores the argument as given without checks, so every value is null until set.
 * PluginRepository fills the id, name, description, version and the min and max application
 * versions of the descriptors it reads from a repository document, and leaves the other properties
 * null.
 */
package com.fenrerix.core.app;

import java.net.URI;
import java.net.URL;

/**
 * Describes a plugin: what it is, who made it and which application versions it fits.
 */
public class PluginDescriptor {

    private String name;
    private String id;
    /**
     * PluginRepository parses this from the text of a version element and leaves it null when that
     * element is absent.
     */
    private Version version;
    private String description;
    private String changeNotes;
    /**
     * Icons and the vendor logo are held as URIs, while the vendor and license links are URLs.
     */
    private URI smallIcon;
    private URI largeIcon;
    private String vendorName;
    private URL vendorURL;
    private String vendorEmail;
    private URI vendorLogo;
    /**
     * Lowest fitting application version, read from the min child of a beatunes-version element;
     * null when either element is missing.
     */
    private Version minBeaTunesVersion;
    /**
     * Highest fitting application version, read from the max child of the same element, with the
     * same null rule.
     */
    private Version maxBeaTunesVersion;
    private String licenseName;
    private URL licenseURL;

    /**
     * Creates an empty descriptor; the setters are independent, so they can fill it in any order.
     */
    public PluginDescriptor() {
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(final Version version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getChangeNotes() {
        return changeNotes;
    }

    public void setChangeNotes(final String changeNotes) {
        this.changeNotes = changeNotes;
    }

    public URI getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(final URI smallIcon) {
        this.smallIcon = smallIcon;
    }

    public URI getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(final URI largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(final String vendorName) {
        this.vendorName = vendorName;
    }

    public URL getVendorURL() {
        return vendorURL;
    }

    public void setVendorURL(final URL vendorURL) {
        this.vendorURL = vendorURL;
    }

    public String getVendorEmail() {
        return vendorEmail;
    }

    public void setVendorEmail(final String vendorEmail) {
        this.vendorEmail = vendorEmail;
    }

    public URI getVendorLogo() {
        return vendorLogo;
    }

    public void setVendorLogo(final URI vendorLogo) {
        this.vendorLogo = vendorLogo;
    }

    public Version getMinBeaTunesVersion() {
        return minBeaTunesVersion;
    }

    public void setMinBeaTunesVersion(final Version minBeaTunesVersion) {
        this.minBeaTunesVersion = minBeaTunesVersion;
    }

    public Version getMaxBeaTunesVersion() {
        return maxBeaTunesVersion;
    }

    public void setMaxBeaTunesVersion(final Version maxBeaTunesVersion) {
        this.maxBeaTunesVersion = maxBeaTunesVersion;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(final String licenseName) {
        this.licenseName = licenseName;
    }

    public URL getLicenseURL() {
        return licenseURL;
    }

    public void setLicenseURL(final URL licenseURL) {
        this.licenseURL = licenseURL;
    }
}
