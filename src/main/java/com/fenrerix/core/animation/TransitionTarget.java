package com.fenrerix.core.animation;

/**
 * Sets up the next screen of a transition. Called after the current screen
 * has been captured; the new screen is validated and captured afterwards.
 */
public interface TransitionTarget {

  /**
   * Must switch the content before returning, because the caller validates and paints it right
   * afterwards.
   */
  void setupNextScreen();
}
