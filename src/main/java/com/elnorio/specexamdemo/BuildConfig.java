package com.elnorio.specexamdemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
