package com.fenrerix.core.win;

import com.fenrerix.core.OperatingSystem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;
import jnr.ffi.byref.PointerByReference;
import jnr.ffi.types.intptr_t;

/**
 * Writes values to the Windows registry through advapi32.
 */
public final class Registry {

    private static final int KEY_SET_VALUE = 0x0002;
    private static final int REG_SZ = 1;

    private static final Advapi32 advapi32 = OperatingSystem.isWindows()
        ? LibraryLoader.create(Advapi32.class).load("advapi32")
        : null;

    private Registry() {
    }

    /**
     * Writes a string (REG_SZ) value to an existing key.
     *
     * @param hKey predefined root key, e.g. -2147483647 for HKEY_CURRENT_USER
     * @param subKey path of the key below the root
     * @param valueName name of the value
     * @param value the string to write
     * @param wow64 registry view: 256 (KEY_WOW64_64KEY), 512 (KEY_WOW64_32KEY) or 0
     * @throws IllegalAccessException if there is no registry on this system
     * @throws InvocationTargetException wrapping an IOException with the Windows error code, if the key cannot be opened or written
     */
    public static void writeStringValue(final int hKey, final String subKey, final String valueName, final String value,
                                        final int wow64) throws IllegalAccessException, InvocationTargetException {
        if (advapi32 == null) throw new IllegalAccessException("No Windows registry on " + System.getProperty("os.name"));
        final PointerByReference key = new PointerByReference();
        // the int is sign-extended, as Windows defines the predefined keys
        final int opened = advapi32.RegOpenKeyExW(hKey, wide(subKey), 0, KEY_SET_VALUE | wow64, key);
        if (opened != 0) throw new InvocationTargetException(new IOException("RegOpenKeyExW " + subKey + " failed with error " + opened));
        try {
            final byte[] data = wide(value);
            final int written = advapi32.RegSetValueExW(key.getValue(), wide(valueName), 0, REG_SZ, data, data.length);
            if (written != 0) throw new InvocationTargetException(new IOException("RegSetValueExW " + valueName + " failed with error " + written));
        } finally {
            advapi32.RegCloseKey(key.getValue());
        }
    }

    /**
     * @return the string as null-terminated UTF-16LE, as the W functions take it
     */
    private static byte[] wide(final String s) {
        return (s + '\0').getBytes(StandardCharsets.UTF_16LE);
    }

    public interface Advapi32 {
        int RegOpenKeyExW(@intptr_t long hKey, byte[] subKey, int options, int samDesired, PointerByReference result);

        int RegSetValueExW(Pointer hKey, byte[] valueName, int reserved, int type, byte[] data, int dataSize);

        int RegCloseKey(Pointer hKey);
    }
}
