package jp.co.evrevan.framework;

/**
 * Framework用のR定義クラス
 */
public final class R {

	public static final class attr {
	}

	public static final class raw {
		
		public static int keep = 0x7f020000;

	}

}
