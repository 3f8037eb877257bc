package jp.co.evrevan.framework;

final public class BuildConfig {
	public final static boolean DEBUG = true;
}
