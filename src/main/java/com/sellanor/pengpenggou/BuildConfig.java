package com.sellanor.pengpenggou;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
