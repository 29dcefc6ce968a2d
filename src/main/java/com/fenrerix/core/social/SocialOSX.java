/*
 * Native sharing backend that Social.getInstance creates by reflection through its public Service
 * constructor. Each public method forwards the service's enum ordinal, rather than the enum
 * itself, to a matching native method.
 */
package com.fenrerix.core.social;

public class SocialOSX extends Social {
    private final Service service;

    public SocialOSX(final Service service) {
        this.service = service;
    }

    public boolean isConfigured() {
        return isConfigured(service.ordinal());
    }

    public boolean canShare(final String text) {
        return canShare(service.ordinal(), text);
    }

    public void share(final String text) throws SocialException {
        // share checks canShare first, so the native share method is only reached for text the
        // native side accepted.
        if (!canShare(text)) throw new SocialException("Cannot share '" + text + "' with service " + service);
        share(service.ordinal(), text);
    }

    public Service getService() {
        return service;
    }

    native boolean isConfigured(int service);
    native boolean canShare(int service, String text);
    native void share(int service, String text);

    @Override
    public String toString() {
        return "SocialOSX{" +
                "service=" + service +
                '}';
    }
}
