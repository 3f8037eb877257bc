/*
 * A checked exception type with no state or constructors of its own.
 */
package jp.co.evrevan.framework;

/**
 * スレッドの実行停止例外処理クラス
 */
public class ThreadSleepException extends Exception {

	private static final long serialVersionUID = -2255218756640686281L;

}
