package jp.co.evrevan.framework;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) used for the key storage, the keys given at creation and the data
 * sent to the framework server.
 */
public class CryptoAES {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_SIZE = 16;

	/**
	 * 暗号化用のランダムなIVを作成する
	 */
	public static byte[] generateIV() {
		// 16 bytes is the AES block size, which CBC requires of the IV; any other length fails in
		// init.
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	/**
	 * The key is used as it is, so it must be 16, 24 or 32 bytes long.
	 */
	public static byte[] encryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypt(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	/**
	 * The key is used by its bytes in the platform default charset.
	 */
	public static byte[] encryptoData(byte[] data, String key, byte[] iv) {
		return encryptoData(data, key.getBytes(), iv);
	}

	/**
	 * @return 復号できない場合は null
	 */
	public static byte[] decryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypt(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// A key of the wrong length or an IV of the wrong size fails here rather than being
			// padded or cut.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			DLog.error(e);
			return null;
		}
	}
}
