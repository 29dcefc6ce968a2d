package com.fenrerix.core.swing;

/**
 * Enum to describe the 3-step TristateCheckBox.
 */
public enum TristateState {
    /**
     * The tri-state cycle is DESELECTED to SELECTED to INDETERMINATE to DESELECTED. next() never
     * yields INDETERMINATE.
     */
    SELECTED       {
        /**
         * Provides next state in a tri-state toggle
         */
        public final TristateState triNext() {
            return TristateState.INDETERMINATE;
        }

        /**
         * Provides next state in a two state toggle
         */
        public final TristateState next() {
            return TristateState.DESELECTED;
        }

    },
    INDETERMINATE  {
        /**
         * Provides next state in a tri-state toggle
         */
        public final TristateState triNext() {
            return TristateState.DESELECTED;
        }

        /**
         * Provides next state in a two state toggle
         */
        public final TristateState next() {
            // Leaving the indeterminate state clears the box in both modes.
            return TristateState.DESELECTED;
        }

    },
    DESELECTED     {
        /**
         * Provides next state in a tri-state toggle
         */
        public final TristateState triNext() {
            return TristateState.SELECTED;
        }

        /**
         * Provides next state in a two state toggle
         */
        public final TristateState next() {
            return TristateState.SELECTED;
        }

    };

    /**
     * Provides next state in a tri-state toggle
     */
    public abstract TristateState triNext();


    /**
     * Provides next state in a two state toggle
     */
    public abstract TristateState next();
}
