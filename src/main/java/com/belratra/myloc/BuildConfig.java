package com.belratra.myloc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
