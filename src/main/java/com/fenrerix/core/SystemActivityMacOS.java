/*
 * Keeps macOS awake by holding a ProcessInfo activity inside each MacActivity from beginActivity
 * until endActivity passes it back.
 */
package com.fenrerix.core;

import com.fenrerix.core.macos.ProcessInfo;

/**
 * On macOS, we use {@code ProcessInfo.beginActivityWithOptions} to keep the system awake.
 */
class SystemActivityMacOS extends SystemActivity {

    @Override
    public Activity beginActivity(final String reason) {
        ProcessInfo.Activity piActivity = ProcessInfo.beginActivityWithOptions(16777215L, reason);
        return new MacActivity(reason, piActivity);
    }

    @Override
    public void endActivity(final Activity activity) {
        // The cast accepts only activities made by this class; any other Activity subtype throws
        // ClassCastException.
        ProcessInfo.endActivityWithOptions(((MacActivity) activity).piActivity);
    }

    private class MacActivity extends Activity {

        /**
         * Passed back unchanged to end the activity.
         */
        final ProcessInfo.Activity piActivity;

        MacActivity(final String reason, final ProcessInfo.Activity piActivity) {
            super(SystemActivityMacOS.this, reason);
            this.piActivity = piActivity;
        }

        @Override
        public String toString() {
            return "MacActivity{" +
                    piActivity +
                    '}';
        }

    }

}
