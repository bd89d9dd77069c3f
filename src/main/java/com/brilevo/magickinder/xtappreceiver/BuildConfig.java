package com.brilevo.magickinder.xtappreceiver;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
