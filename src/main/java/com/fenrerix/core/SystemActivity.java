package com.fenrerix.core;

/**
 * Tells the operating system that the user is present and active, so that it does not put the machine
 * to sleep. This is operating system specific, so just use {@link #getInstance()}.
 * <p>
 * Where no implementation is available, a no-op is used.
 */
public abstract class SystemActivity {

    /**
     * Chosen once, at class initialisation, by checking Mac, Windows and Linux in that order.
     */
    private static final SystemActivity INSTANCE = create();

    /**
     * Creates the implementation fitting this operating system. On Linux, the D-Bus implementation is
     * used when it can be loaded; otherwise the no-op steps in.
     *
     * @return an implementation for this operating system; never null.
     */
    private static SystemActivity create() {
        if (OperatingSystem.isMac())
            return new SystemActivityMacOS();
        if (OperatingSystem.isWindows())
            return new SystemActivityWin();
        // The Linux class is loaded by name, so failures in its D-Bus classes surface only here.
        // Such a failure ends in the no-op.
        if (OperatingSystem.isLinux()) {
            final SystemActivity linux = linuxActivity();
            if (linux != null)
                return linux;
        }
        return new SystemActivityNoop();
    }

    /**
     * Creates the D-Bus based Linux implementation by reflection.
     *
     * @return the implementation, or null when the D-Bus implementation cannot be loaded.
     */
    private static SystemActivity linuxActivity() {
        try {
            return (SystemActivity) Class.forName("com.fenrerix.core.SystemActivityLinux").getConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            // the implementation cannot be loaded or created - the no-op steps in
            return null;
        }
    }

    /**
     * Returns a singleton instance using the best idleness prevention available
     * for this operating system.
     *
     * @return an instance of {@link SystemActivity}.
     */
    public static SystemActivity getInstance() {
        return INSTANCE;
    }

    /**
     * Tell the OS we are doing something that requires the computer to stay awake (i.e. playing
     * music). The returned {@link Activity} object
     * needs to be bound to some scope.
     * <p>
     * Usage:
     * <code>
     * try (Activity ignored = systemActivity.beginActivity(reason)) {
     *      // do something that keeps machine awake
     * }
     * </code>
     *
     * @param reason reason, for example "playing" for music playback.
     * @return a new {@link Activity}.
     */
    public abstract Activity beginActivity(final String reason);

    /**
     * Tells the OS that we are done.
     *
     * @param activity a prior return value from {@link #beginActivity(String)}.
     */
    public abstract void endActivity(final Activity activity);

    /**
     * An activity. Can be ended through {@link #close()}.
     */
    public static abstract class Activity implements AutoCloseable {

        private final SystemActivity owner;
        private final String reason;

        protected Activity(final SystemActivity owner, final String reason) {
            this.owner = owner;
            this.reason = reason;
        }

        /**
         * Gets the reason for this activity.
         *
         * @return reason, i.e. "playing".
         */
        public String getReason() {
            return reason;
        }

        /**
         * Ends this activity.
         */
        @Override
        public void close() {
            // Ends the activity through the SystemActivity that began it. Closing twice calls
            // endActivity twice.
            owner.endActivity(this);
        }

        @Override
        public String toString() {
            return "Activity{" +
                    reason + '}';
        }

    }


}
