package com.fenrerix.core.dbus;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.messages.Error;
import org.freedesktop.dbus.messages.Message;
import org.freedesktop.dbus.messages.MethodCall;

/**
 * A connection to the D-Bus session bus, for plain method calls. Failures - no bus, no service,
 * error replies - are {@link IOException}s.
 */
public final class DBusConnection implements AutoCloseable {

    private final org.freedesktop.dbus.connections.impl.DBusConnection connection;

    private DBusConnection(final org.freedesktop.dbus.connections.impl.DBusConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens a new connection to the session bus named by {@code DBUS_SESSION_BUS_ADDRESS}.
     *
     * @return the connection
     * @throws IOException if there is no session bus
     */
    public static DBusConnection sessionBus() throws IOException {
        try {
            // one connection attempt: a missing bus fails at once instead of after 10 s of retries
            return new DBusConnection(DBusConnectionBuilder.forSessionBus().withShared(false)
                    .transportConfig().withTimeout(0).back().build());
        } catch (DBusException | DBusExecutionException e) {
            throw new IOException("No D-Bus session bus: " + e.getMessage(), e);
        }
    }

    /**
     * @return the unique bus name of this connection, e.g. {@code :1.42}.
     */
    public String uniqueName() {
        return connection.getUniqueName();
    }

    /**
     * Calls a method and returns the first value of its reply. An object path comes back as a
     * String, an array as a List.
     *
     * @param bus       the bus name of the service
     * @param path      the object path
     * @param iface     the interface
     * @param member    the method
     * @param signature the D-Bus signature of the arguments, empty for none
     * @param args      the arguments; maps take {@link Variant} values for {@code v}
     * @return the reply's first value, or null if the reply is empty
     * @throws IOException if the call fails or the service replies with an error
     */
    public Object callForOne(final String bus, final String path, final String iface, final String member,
                             final String signature, final Object... args) throws IOException {
        final Object[] values = invoke(bus, path, iface, member, signature, args);
        return values.length == 0 ? null : fromDBus(values[0]);
    }

    /**
     * Calls a method and waits for its reply.
     *
     * @throws IOException if the call fails or the service replies with an error
     * @see #callForOne(String, String, String, String, String, Object...)
     */
    public void call(final String bus, final String path, final String iface, final String member,
                     final String signature, final Object... args) throws IOException {
        invoke(bus, path, iface, member, signature, args);
    }

    private Object[] invoke(final String bus, final String path, final String iface, final String member,
                            final String signature, final Object... args) throws IOException {
        try {
            final Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = toDBus(args[i]);
            final MethodCall call = connection.getMessageFactory().createMethodCall(bus, path, iface, member,
                    (byte) 0, signature.isEmpty() ? null : signature, values);
            connection.sendMessage(call);
            final Message reply = call.getReply();
            if (reply == null)
                throw new IOException("No reply to " + iface + "." + member + " from " + bus);
            if (reply instanceof Error error)
                error.throwException();
            final Object[] parameters = reply.getParameters();
            return parameters == null ? new Object[0] : parameters;
        } catch (DBusException | DBusExecutionException e) {
            throw new IOException(iface + "." + member + " on " + bus + " failed: " + e.getMessage(), e);
        }
    }

    private static Object toDBus(final Object value) {
        if (value instanceof Variant variant)
            return variant.toDBus();
        if (value instanceof Map<?, ?> map) {
            final Map<Object, Object> converted = new LinkedHashMap<>();
            map.forEach((key, each) -> converted.put(key, toDBus(each)));
            return converted;
        }
        return value;
    }

    private static Object fromDBus(final Object value) {
        if (value instanceof DBusPath dbusPath)
            return dbusPath.getPath();
        if (value instanceof Object[] array)
            return Arrays.asList(array);
        return value;
    }

    /**
     * Closes the connection; the bus releases whatever it held for it.
     */
    @Override
    public void close() {
        connection.disconnect();
    }
}
