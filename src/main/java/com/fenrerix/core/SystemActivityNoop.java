/*
 * Fallback SystemActivity: each activity only carries its reason, and beginning or ending one
 * changes nothing in the system.
 */
package com.fenrerix.core;

/**
 * Default implementation just does nothing.
 */
class SystemActivityNoop extends SystemActivity {

    @Override
    public Activity beginActivity(final String reason) {
        return new NoopActivity(reason);
    }

    @Override
    public void endActivity(final Activity activity) {
    }

    private class NoopActivity extends Activity {

        NoopActivity(final String reason) {
            super(SystemActivityNoop.this, reason);
        }

    }

}
