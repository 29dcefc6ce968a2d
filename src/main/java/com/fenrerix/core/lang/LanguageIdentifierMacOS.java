/*
 * Detects the dominant language of a text by sending Objective-C messages to Apple's
 * NaturalLanguage framework through the objc runtime, bound with JNR-FFI. The static initialiser
 * loads the framework, binds the runtime's lookup functions and objc_msgSend under three Java
 * signatures, and resolves the selectors and classes once; if binding fails, all of them stay
 * null. doIdentify creates an NLLanguageRecognizer, wraps the text in an NSString, feeds it in and
 * reads back the dominant language tag, which it converts to a Locale. Whenever a step yields
 * nothing, doIdentify returns null, and it releases the recognizer on every path after creating
 * it.
 */
package com.fenrerix.core.lang;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies the language of a string of text using Apple's NaturalLanguage
 * framework, accessed via the Objective-C runtime.
 */
class LanguageIdentifierMacOS extends LanguageIdentifier {

    private static final Logger LOG = LoggerFactory.getLogger(LanguageIdentifierMacOS.class);

    /** {@code objc_msgSend} for messages without arguments, returning an opaque pointer / id. */
    public interface MsgSend {
        /**
         * Both the receiver and the selector are opaque pointers, taken from the fields resolved
         * in the static initialiser.
         */
        Pointer objc_msgSend(final Pointer self, final Pointer op);
    }

    /** Same, for 1-argument messages taking an object pointer ({@code processString:}). */
    public interface MsgSendPtr {
        Pointer objc_msgSend(final Pointer self, final Pointer op, final Pointer arg1);
    }

    /** Same, for {@code stringWithUTF8String:} which takes a C string. */
    public interface MsgSendCStr {
        /**
         * The byte array must end in a zero byte, which toCString guarantees.
         */
        Pointer objc_msgSend(final Pointer clazz, final Pointer op, final byte[] cStringArg);
    }

    public interface ObjCRuntime {
        Pointer objc_getClass(final String className);
        Pointer sel_registerName(final String selector);
    }

    /**
     * All three send interfaces bind the same objc_msgSend symbol, each with the argument types of
     * one kind of message.
     */
    private static final ObjCRuntime OBJC_RUNTIME;
    private static final MsgSend MSG_SEND;
    private static final MsgSendPtr MSG_SEND_PTR;
    private static final MsgSendCStr MSG_SEND_CSTR;

    private static final Pointer SEL_NEW;
    private static final Pointer SEL_PROCESS_STRING;
    private static final Pointer SEL_DOMINANT_LANGUAGE;
    private static final Pointer SEL_UTF8_STRING;
    private static final Pointer SEL_RELEASE;
    private static final Pointer SEL_STRING_WITH_UTF8;

    private static final Pointer CLASS_NL_LANGUAGE_RECOGNIZER;
    private static final Pointer CLASS_NS_STRING;

    static {
        // Explicitly load NaturalLanguage.framework by its full path.
        try {
            // A load failure is only logged; class initialisation continues, and the class lookups
            // below then depend on whether the framework is present.
            System.load("/System/Library/Frameworks/NaturalLanguage.framework/NaturalLanguage");
        } catch (final UnsatisfiedLinkError e) {
            LOG.warn("Failed to load NaturalLanguage.framework: {}", e.getMessage());
        }
        ObjCRuntime objcRuntime;
        MsgSend msgSend;
        MsgSendPtr msgSendPtr;
        MsgSendCStr msgSendCStr;
        // Catching Throwable lets the class still initialise, with every binding null, so
        // doIdentify can return null instead of failing.
        try {
            objcRuntime = LibraryLoader.create(ObjCRuntime.class).load("objc");
            msgSend = LibraryLoader.create(MsgSend.class).load("objc");
            msgSendPtr = LibraryLoader.create(MsgSendPtr.class).load("objc");
            msgSendCStr = LibraryLoader.create(MsgSendCStr.class).load("objc");
        } catch (final Throwable e) {
            LOG.warn("Failed to bind the Objective-C runtime: {}", e.toString());
            objcRuntime = null;
            msgSend = null;
            msgSendPtr = null;
            msgSendCStr = null;
        }
        OBJC_RUNTIME = objcRuntime;
        MSG_SEND = msgSend;
        MSG_SEND_PTR = msgSendPtr;
        MSG_SEND_CSTR = msgSendCStr;
        // Selectors and classes are looked up once here and reused on every call; each lookup is
        // skipped when the runtime could not be bound.
        SEL_NEW = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("new") : null;
        SEL_PROCESS_STRING = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("processString:") : null;
        SEL_DOMINANT_LANGUAGE = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("dominantLanguage") : null;
        SEL_UTF8_STRING = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("UTF8String") : null;
        SEL_RELEASE = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("release") : null;
        SEL_STRING_WITH_UTF8 = OBJC_RUNTIME != null ? OBJC_RUNTIME.sel_registerName("stringWithUTF8String:") : null;
        CLASS_NL_LANGUAGE_RECOGNIZER = OBJC_RUNTIME != null ? OBJC_RUNTIME.objc_getClass("NLLanguageRecognizer") : null;
        CLASS_NS_STRING = OBJC_RUNTIME != null ? OBJC_RUNTIME.objc_getClass("NSString") : null;
    }

    @Override
    protected Locale doIdentify(final String text) {
        // OBJC_RUNTIME is bound together with these three, so checking the send interfaces is
        // enough.
        if (MSG_SEND == null || MSG_SEND_PTR == null || MSG_SEND_CSTR == null) {
            return null;
        }

        // An object returned by new is owned by the caller, which is why the recognizer is
        // released in the finally block.
        final Pointer recognizer = MSG_SEND.objc_msgSend(CLASS_NL_LANGUAGE_RECOGNIZER, SEL_NEW);
        if (recognizer == null) {
            LOG.warn("Failed to create NLLanguageRecognizer instance");
            return null;
        }
        try {
            // Create NSString from the Java text
            final byte[] utf8 = toCString(text);
            final Pointer nsString = MSG_SEND_CSTR.objc_msgSend(CLASS_NS_STRING, SEL_STRING_WITH_UTF8, utf8);
            if (nsString == null) {
                return null;
            }

            // [recognizer processString:nsString]
            MSG_SEND_PTR.objc_msgSend(recognizer, SEL_PROCESS_STRING, nsString);

            // NLLanguage language = [recognizer dominantLanguage]
            final Pointer language = MSG_SEND.objc_msgSend(recognizer, SEL_DOMINANT_LANGUAGE);
            if (language == null) {
                return null;
            }

            // const char *cCode = [language UTF8String]
            final Pointer cString = MSG_SEND.objc_msgSend(language, SEL_UTF8_STRING);
            if (cString == null) {
                return null;
            }

            // getString reads up to the terminating zero byte; a tag such as "en" becomes
            // Locale.forLanguageTag("en").
            final String languageTag = cString.getString(0);
            if (languageTag == null || languageTag.isEmpty()) {
                return null;
            }
            return Locale.forLanguageTag(languageTag);
        } finally {
            // This runs on every path once the recognizer exists, including the early returns
            // inside the try block.
            MSG_SEND.objc_msgSend(recognizer, SEL_RELEASE);
        }
    }

    /**
     * Java byte arrays carry no terminator, so one extra zero byte is added; for example "hé"
     * encodes to 3 UTF-8 bytes and the result holds 4, the last one zero because new arrays are
     * zero-filled.
     */
    private static byte[] toCString(final String s) {
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        final byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
