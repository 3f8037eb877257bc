package jp.co.evrevan.framework.unity;

public final class R {

    public static final class attr {
    }

    public static final class raw {
        public static int keep = 2130837504;
    }
}
