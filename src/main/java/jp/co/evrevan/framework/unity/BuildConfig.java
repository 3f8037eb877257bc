package jp.co.evrevan.framework.unity;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
