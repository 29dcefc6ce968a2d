package com.fenrerix.core.macos;

import com.fenrerix.core.NativeLibraryLoader;

/**
 * Activities of NSProcessInfo, through native code: while one runs, the system stays awake.
 */
public final class ProcessInfo {

    static {
        NativeLibraryLoader.loadLibrary("core", MacOSIntegration.class);
    }

    private ProcessInfo() {
    }

    /**
     * Begins an activity.
     *
     * @param options NSActivityOptions bit mask
     * @param reason reason shown to the user
     * @return the activity, to hand to {@link #endActivityWithOptions(Activity)}
     */
    public static Activity beginActivityWithOptions(final long options, final String reason) {
        return new Activity(nativeBeginActivity(options, reason), reason);
    }

    /**
     * Ends an activity.
     *
     * @param activity activity begun with {@link #beginActivityWithOptions(long, String)}
     */
    public static void endActivityWithOptions(final Activity activity) {
        nativeEndActivity(activity.pointer);
    }

    private static native long nativeBeginActivity(long options, String reason);

    private static native void nativeEndActivity(long pointer);

    /**
     * A running activity: a native object reference.
     */
    public static final class Activity {
        private final long pointer;
        private final String reason;

        private Activity(final long pointer, final String reason) {
            this.pointer = pointer;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Activity{" + reason + '}';
        }
    }
}
