package org.cocos2dx.cywx.jizhan.googleplay.jp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
