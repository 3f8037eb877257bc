/*
 * A KeyStorageException subtype that only passes its message upward, so callers can catch it
 * separately.
 */
package jp.co.evrevan.framework.keystorage;

import jp.co.evrevan.framework.KeyStorageException;

/**
 * データ復号化例外処理クラス
 */
public class KeyStorageDecryptoException extends KeyStorageException {

	private static final long serialVersionUID = -497533038251551392L;

	public KeyStorageDecryptoException(String string) {
		super(string);
	}

}
