/*
 * Identifies the language of a string by calling the Windows ELS library through JNR-FFI. The
 * static initializer loads the library once and asks MappingGetServices for the service matching a
 * fixed GUID. It keeps the first returned service pointer in a shared static field. If loading or
 * lookup fails, that field stays null and doIdentify returns null without any native call.
 * Otherwise doIdentify copies the text into native memory as NUL-terminated UTF-16LE and passes it
 * with a zeroed, size-prefixed property bag to MappingRecognizeText. toLocale then reads the first
 * result range as a language tag, and the bag is freed.
 */
package com.fenrerix.core.lang;

import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Memory;
import jnr.ffi.Pointer;
import jnr.ffi.Runtime;
import jnr.ffi.Struct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation using the built-in Windows ELS language detection service.
 * The implementation uses JNR-FFI to call the system <code>Elscore.dll</code> at runtime.
 *
 */
class LanguageIdentifierWin extends LanguageIdentifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageIdentifierWin.class);

    /** Last eight bytes of the GUID identifying the language detection service. */
    private static final byte[] GUID_DATA4 = { (byte) 0xA8,(byte) 0xF4,(byte) 0x61,(byte) 0x1F,(byte) 0x7C,(byte) 0x37,(byte) 0x77,(byte) 0x02 };

    /**
     * Library proxy, or null when loading failed; it is only used after the services check, and
     * services can only be non-null after a successful load.
     */
    private static final ElsCore core;
    /**
     * First service handle returned for the GUID; null means identification is unavailable for the
     * whole lifetime of the class.
     */
    private static final Pointer services;

    static {
        // Locals let both static finals be assigned exactly once, even when the try block throws
        // partway through.
        ElsCore instance = null;
        Pointer pointer = null;
        try {
            instance = LibraryLoader.create(ElsCore.class).load("Elscore");
            pointer = getServices(instance);
        } catch (Throwable t) {
            LOGGER.error("Failed to initialise Windows ELS language detection", t);
        }
        core = instance;
        services = pointer;
    }

    /** Mirror of the Windows GUID struct. */
    static final class GuidStruct extends Struct {
        /**
         * Field order and widths follow the native GUID layout: one 32-bit value, two 16-bit
         * values, then eight single bytes, 16 bytes in all.
         */
        final Unsigned32 data1 = new Unsigned32();
        final Unsigned16 data2 = new Unsigned16();
        final Unsigned16 data3 = new Unsigned16();
        final Unsigned8 data4_0 = new Unsigned8();
        final Unsigned8 data4_1 = new Unsigned8();
        final Unsigned8 data4_2 = new Unsigned8();
        final Unsigned8 data4_3 = new Unsigned8();
        final Unsigned8 data4_4 = new Unsigned8();
        final Unsigned8 data4_5 = new Unsigned8();
        final Unsigned8 data4_6 = new Unsigned8();
        final Unsigned8 data4_7 = new Unsigned8();

        GuidStruct(final Runtime runtime) {
            super(runtime);
        }
    }

    /** Mirror of <code>ELS_MAPPING_ENUM_OPTIONS</code>; see <code>elsquery.h</code>. */
    static final class MappingEnumOptions extends Struct {
        /**
         * Must hold the struct's byte size; getServices fills it from the allocated memory only
         * after zeroing, so it is not wiped.
         */
        final size_t size = new size_t();
        final Pointer pszCategory = new Pointer();
        final Pointer pszInputLanguage = new Pointer();
        final Pointer pszOutputLanguage = new Pointer();
        final Pointer pszInputScript = new Pointer();
        final Pointer pszOutputScript = new Pointer();
        final Pointer pszInputContentType = new Pointer();
        final Pointer pszOutputContentType = new Pointer();
        final Pointer pGuid = new Pointer();
        final Unsigned32 reservedBitfields = new Unsigned32();
        final Unsigned32 trailingAlignmentPadding = new Unsigned32();

        MappingEnumOptions(final Runtime runtime) {
            super(runtime);
        }
    }

    /** Mirror of <code>ELS_MAPPING_PROPERTY_BAG</code>. */
    static final class MappingPropertyBag extends Struct {
        /**
         * Set by doIdentify before the call; MappingRecognizeText fills the remaining fields,
         * toLocale reads dwRangesCount and prgResultRanges, and MappingFreePropertyBag releases
         * what they point to.
         */
        final size_t size = new size_t();
        final Pointer prgResultRanges = new Pointer();
        final Unsigned32 dwRangesCount = new Unsigned32();
        final Pointer pServiceData = new Pointer();
        final Unsigned32 dwServiceDataSize = new Unsigned32();
        final Pointer pCallerData = new Pointer();
        final Unsigned32 dwCallerDataSize = new Unsigned32();
        final Pointer pContext = new Pointer();

        MappingPropertyBag(final Runtime runtime) {
            super(runtime);
        }
    }

    /** Mirror of <code>ELS_MAPPING_DATA_RANGE</code> (entry of an array of those). */
    static final class MappingDataRange extends Struct {
        /**
         * Only pData is read, by mapping this struct with useMemory onto the first element of
         * prgResultRanges.
         */
        final Unsigned32 dwStartIndex = new Unsigned32();
        final Unsigned32 dwEndIndex = new Unsigned32();
        final Pointer pszDescription = new Pointer();
        final Unsigned32 dwDescriptionLength = new Unsigned32();
        final Pointer pData = new Pointer();
        final Unsigned32 dwDataSize = new Unsigned32();
        final Pointer pszContentType = new Pointer();
        final Pointer prgActionIds = new Pointer();
        final Unsigned32 dwActionsCount = new Unsigned32();
        final Pointer prgActionDisplayNames = new Pointer();

        MappingDataRange(final Runtime runtime) {
            super(runtime);
        }
    }

    /** Minimal interface to the Elscore.dll entry points we need. */
    public interface ElsCore {
        /**
         * Each entry point returns an HRESULT; callers treat 0 as success and any other value as
         * failure.
         */
        int MappingGetServices(Pointer options, Pointer services, Pointer servicesCount);
        int MappingFreeServices(Pointer services);
        int MappingRecognizeText(Pointer service, Pointer text, int ccText, int dwFlags, Pointer pReserved, Pointer pPropBag);
        int MappingFreePropertyBag(Pointer propertyBag);
    }

    /**
     * Builds the GUID and a zeroed enum-options struct pointing at it, then calls
     * MappingGetServices with two out parameters. It returns the first service pointer, or null on
     * a failing HRESULT or a zero count.
     */
    private static Pointer getServices(final ElsCore core) {
        final Runtime runtime = Runtime.getSystemRuntime();
        if (runtime.addressSize() != 8) {
            LOGGER.warn("Windows ELS language identifier is only validated for 64-bit JVMs");
        }
        final GuidStruct guid = new GuidStruct(runtime);
        guid.data1.set(0xCF7E00B1L);
        guid.data2.set(0x909B);
        guid.data3.set(0x4D95);
        // Casting a byte to short sign-extends, so bytes of 0x80 or more become negative shorts;
        // only the low eight bits are meant to land in each Unsigned8 field.
        guid.data4_0.set((short) GUID_DATA4[0]);
        guid.data4_1.set((short) GUID_DATA4[1]);
        guid.data4_2.set((short) GUID_DATA4[2]);
        guid.data4_3.set((short) GUID_DATA4[3]);
        guid.data4_4.set((short) GUID_DATA4[4]);
        guid.data4_5.set((short) GUID_DATA4[5]);
        guid.data4_6.set((short) GUID_DATA4[6]);
        guid.data4_7.set((short) GUID_DATA4[7]);
        final MappingEnumOptions mappingEnumOptions = new MappingEnumOptions(runtime);
        // Zero the struct (so all other fields are NULL/false), size-prefixed.
        Pointer mappingEnumOptionsStore = Struct.getMemory(mappingEnumOptions);
        mappingEnumOptionsStore.setMemory(0, mappingEnumOptionsStore.size(), (byte) 0);
        mappingEnumOptions.size.set(mappingEnumOptionsStore.size());
        mappingEnumOptions.pGuid.set(Struct.getMemory(guid));
        // Out parameter that receives the address of the returned service array; it is sized to
        // one native pointer.
        final Pointer pServices = Memory.allocate(runtime, runtime.addressSize()); // PPELS_MAPPING_SERVICE
        // Out parameter that receives the 32-bit service count.
        final Pointer pServicesCount = Memory.allocate(runtime, 4); // PUINT32
        int result = core.MappingGetServices(Struct.getMemory(mappingEnumOptions), pServices, pServicesCount);
        // Keep the GUID alive until after the native call has read it.
        Reference.reachabilityFence(guid);
        if (result != 0) {
            LOGGER.error("MappingGetServices failed with HRESULT 0x{}", Integer.toHexString(result));
            return null;
        }
        // A zero count counts as failure even when the HRESULT reports success, because there
        // would be no pointer to read at offset 0.
        if (pServicesCount.getInt(0) == 0) {
            LOGGER.error("MappingGetServices returned 0 services for language detection GUID");
            return null;
        }
        // we ignore the fact that there may be more than one service for this GUID
        return pServices.getPointer(0);
    }

    /**
     * Returns null when the service is unavailable, the call fails, or no usable tag comes back.
     * The native property bag is freed only after a successful call.
     */
    @Override
    protected Locale doIdentify(final String str) {
        if (services == null) return null;
        final Runtime runtime = Runtime.getSystemRuntime();
        // Text must be NUL-terminated UTF-16LE.
        final byte[] utf16LE = str.getBytes(StandardCharsets.UTF_16LE);
        // The two extra bytes hold the 16-bit NUL terminator written at the end of the copied
        // text.
        final Pointer pText = Memory.allocate(runtime, utf16LE.length + 2);
        pText.put(0, utf16LE, 0, utf16LE.length);
        pText.putShort(utf16LE.length, (short) 0);
        final MappingPropertyBag mappingPropertyBag = new MappingPropertyBag(runtime);
        Pointer propertyStore = Struct.getMemory(mappingPropertyBag);
        propertyStore.setMemory(0, propertyStore.size(), (byte) 0);
        mappingPropertyBag.size.set(propertyStore.size());
        // ccText is str.length(), the count of UTF-16 code units, which equals the number of
        // two-byte units copied, not counting the terminator.
        final int result = core.MappingRecognizeText(services, pText, str.length(), 0, null, Struct.getMemory(mappingPropertyBag));
        if (result != 0) {
            // Failures are logged only at debug level and reported to the caller as no language.
            LOGGER.debug("MappingRecognizeText failed with HRESULT 0x{}", Integer.toHexString(result));
            return null;
        }
        // finally frees the result memory even if toLocale throws, and the fence keeps the native
        // text buffer reachable until after that free.
        try {
            return toLocale(mappingPropertyBag, runtime);
        } finally {
            core.MappingFreePropertyBag(Struct.getMemory(mappingPropertyBag));
            Reference.reachabilityFence(pText);
        }
    }

    /**
     * Uses only the first result range and reads its pData as a NUL-terminated UTF-16 tag. A zero
     * range count, a null range or data pointer, or an empty tag yields null. For example, data
     * reading "en-US" gives a Locale with language en and country US.
     */
    private static Locale toLocale(final MappingPropertyBag mappingPropertyBag, final Runtime runtime) {
        if (mappingPropertyBag.dwRangesCount.get() == 0) return null;
        Pointer rangePtr = mappingPropertyBag.prgResultRanges.get();
        if (rangePtr == null) return null;
        final MappingDataRange mappingDataRange = new MappingDataRange(runtime);
        mappingDataRange.useMemory(rangePtr);
        Pointer dataPtr = mappingDataRange.pData.get();
        if (dataPtr == null) return null;
        final String languageCode = readUtf16String(dataPtr);
        if (languageCode == null || languageCode.isEmpty()) return null;
        return Locale.forLanguageTag(languageCode);
    }

    /** Reads a NUL-terminated UTF-16 string starting at the given address. */
    private static String readUtf16String(final Pointer pointer) {
        final StringBuilder sb = new StringBuilder();
        long offset = 0;
        while (true) {
            final short c = pointer.getShort(offset);
            if (c == 0) break;
            // Each 16-bit unit is appended as it is, so a surrogate pair is copied one unit at a
            // time and comes back together in the resulting String.
            sb.append((char) c);
            offset += 2;
        }
        return sb.toString();
    }
}
