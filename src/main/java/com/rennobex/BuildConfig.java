package com.rennobex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
