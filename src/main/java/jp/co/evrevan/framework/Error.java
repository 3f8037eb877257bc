/*
 * Defines error codes and an English message for each. Framework codes 0x01 to 0x09 are shorts and
 * billing codes 101 to 106 are ints; the ranges don't overlap, so one SparseArray keyed by int
 * holds both. Some messages contain a %d or %s format specifier, so they are patterns rather than
 * final text. A code without an entry, such as 0x05, gives null from ERROR_MSG.get.
 */
package jp.co.evrevan.framework;

import android.util.SparseArray;

public class Error {
	/// エラーコード：フレームワーク
	static public final short FWERR_BASEHOST_NOT_FOUND	= 0x01;		/**< ホストが設定されていない*/
	static public final short FWERR_LOGINHOST_NOT_FOUND	= 0x02;		/**< ログインホストが設定されていない*/
	static public final short FWERR_CALLBACK_IS_NULL	= 0x03;		/**< コールバックがNullのとき*/
	static public final short FWERR_LOOP				= 0x04;		/**< 無限ループの場合*/
	static public final short FWERR_OTHERS				= 0x09;		/**< その他のエラー */

	/// エラーコード：支払いライブラリ
	public static final int ERROR_SERVICE_NOT_CONNECTED	= 101;		///< サービスが接続されていない
	public static final int ERROR_SERVICE_CONNECT_ERROR	= 102;		///< サービスと接続できない
	public static final int ERROR_SERVICE_RESPONSE_ERROR= 103;		///< サービスレスポンスエラー
	public static final int ERROR_BILLING_INTENT_FAILED = 104;		///< インアプリ起動失敗
	public static final int ERROR_BILING_RESULT			= 105;		///< 結果エラー例えばキャンセルとか
	
	public static final int ERROR_CONSUME_PURCHASE		= 106;		///< 商品消費エラー
	
	/// エラーメッセージ
	public static final SparseArray<String> ERROR_MSG = new SparseArray<String>() {
		{
			// The double-brace initializer is an anonymous subclass whose instance block fills the
			// map once, when Error is loaded.
			put(FWERR_BASEHOST_NOT_FOUND, "basehost not set");
			put(FWERR_LOGINHOST_NOT_FOUND, "loginhost not set");
			put(FWERR_CALLBACK_IS_NULL, "callback is null");
			put(FWERR_LOOP, "task is loop");
			put(FWERR_OTHERS, "unknown error");
			put(ERROR_SERVICE_NOT_CONNECTED, "billing service not conneted");
			put(ERROR_SERVICE_CONNECT_ERROR, "remote service error");
			// The %d here and in the consume message takes an integer code, while the %s in the
			// result message takes a string.
			put(ERROR_SERVICE_RESPONSE_ERROR, "service response error code: %d");
			put(ERROR_BILLING_INTENT_FAILED, "in-app billing intent start failed");
			put(ERROR_BILING_RESULT, "onActivityResult error: %s");
			put(ERROR_CONSUME_PURCHASE, "consume parchase error code: %d");
		}
	};
}
