/*
 * Checks that Social.getInstance returns one shared, configured Twitter instance that can share
 * text and returns null for Facebook, and that the Twitter and Facebook icons measure 16 px while
 * email has none.
 */
package com.fenrerix.core.social;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SocialTest {

    @Test
    void genericTwitter() {
        final Social social = Social.getInstance(Social.Service.TWITTER);
        assertSame(Social.Service.TWITTER, social.getService());
        assertTrue(social.isConfigured());
        assertTrue(social.canShare("hello"));
        assertSame(social, Social.getInstance(Social.Service.TWITTER));
        assertNull(Social.getInstance(Social.Service.FACEBOOK));
    }

    @Test
    void serviceIcons() {
        assertEquals(16, Social.Service.TWITTER.getIcon().getIconWidth());
        assertEquals(16, Social.Service.FACEBOOK.getIcon().getIconHeight());
        assertNull(Social.Service.EMAIL.getIcon());
    }
}
