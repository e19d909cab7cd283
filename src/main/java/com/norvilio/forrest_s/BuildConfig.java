package com.norvilio.forrest_s;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
