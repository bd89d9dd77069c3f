package com.brilevo.magickinder.magicbrain;

/**
 * Wrapper for resource IDs that will be inlined at compile-time.
 */
public final class R {
    /**
     * String resources.
     */
    public static final class string {
        public static final int app_name = 0x7f030000;
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
    }

    /**
     * Attribute resources.
     */
    public static final class attr {
    }
}
