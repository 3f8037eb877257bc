/*
 * Holds shared constants: registration type codes, module and page name strings, and the keys used
 * when saving UUID values.
 */
package jp.co.evrevan.framework;

public class Define {
	/**
	 * The registration type codes are public, whereas the module, page and save-key strings below
	 * are package-private, so only classes in jp.co.evrevan.framework can read them.
	 */
	public static final int REGIST_TYPE_OTHERS = 0;
	public static final int REGIST_TYPE_GAMECENTER = 1;
	public static final int REGIST_TYPE_GOOGLE = 2;
	
	/** モジュール:ログイン */
	static final String MODULE_LOGIN				= "login";
	/** モジュール:認可 */
	static final String MODULE_AUTH				= "auth";
	/** モジュール:支払い */
	static final String MODULE_PAYMENT				= "payment";
	
	/** ページ:サーバーURL取得 */
	static final String PAGE_SERVERURL			= "server";
	/** ページ:UUID登録 */
	static final String PAGE_REGIST_UUID			= "registuuid";
	/** ページ:キーワード登録 */
	static final String PAGE_REGIST_KEYWORD		= "registkey";
	/** ページ:アイテムリスト */
	static final String PAGE_ITEMLIST			= "itemlist";
	/** ページ:決済 */
	static final String PAGE_PAYMENT			= "paymentgoogle";
	
	/** セーブキー関連 */
	static final String FRAMEWORK_KEY_UUID			= "_app_uuid";
	static final String FRAMEWORK_KEY_SHARED_UUID	= "_uuid";
}
