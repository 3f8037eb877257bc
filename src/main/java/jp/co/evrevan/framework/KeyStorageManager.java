/*
 * Lazily creates and caches three encrypted KeyStorage instances per manager: a shared one that
 * setSharedKeychain must build before getSharedKeystorage is called, a private one, and a private
 * one under the external storage path. Each file name is a hex MD5 digest of a key string that
 * includes the device key, and an MD5 digest also serves as the IV. Private storages take over the
 * contents of an older file named without the device key when only that old file exists. Creation
 * failures are printed and leave the field null, so the private getters can return null.
 */
package jp.co.evrevan.framework;

import java.io.File;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

class KeyStorageManager {
	/**
	 * Each storage field has its own lock, so creating one storage does not wait on creating
	 * another.
	 */
	private static final Object sync_sharedKeyStorage = new Object();
	private static final Object sync_privateKeyStorage = new Object();
	private static final Object sync_privateExternalKeyStorage = new Object();

	private KeyStorage sharedKeyStorage;
	private KeyStorage privateKeyStorage;
	private KeyStorage privateExternalKeyStorage;

	public void setSharedKeychain(MobaFrameworkLib lib, String appKey, String service,
			String keychainGroup) {
		synchronized (sync_sharedKeyStorage) {
			// Only the first successful call builds the storage, and later calls are ignored even
			// with different arguments; a failed attempt leaves it null so a later call tries
			// again.
			if (sharedKeyStorage == null) {
				try {
					// The same appKey, service, group and device key always map to the same file,
					// so data written earlier is reopened.
					String filename = lib.getExternalSharedStoragePath() + "/"
							+ FrameworkUtility.hexString(FrameworkUtility.digestMD5(appKey + service
									+ keychainGroup + lib.DeviceKey()));
					// The IV comes from the same inputs without appKey.
					byte[] iv = FrameworkUtility.digestMD5(service + keychainGroup + lib.DeviceKey());

					DLog.debug("load shared key storage: " + filename);
					sharedKeyStorage = new KeyStorage(lib, filename, appKey, iv);
				} catch (KeyStorageException e) {
					e.printStackTrace();
					sharedKeyStorage = null;
				}
			}
		}
	}

	public KeyStorage getSharedKeystorage(MobaFrameworkLib lib) {
		// Nothing is created here, so this throws until setSharedKeychain has succeeded.
		if (sharedKeyStorage == null) {
			throw new IllegalStateException("shared key not set");
		}
		return sharedKeyStorage;
	}

	public KeyStorage getPrivateKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateKeyStorage) {
			// Created on the first call; if creation fails the field stays null and the next call
			// tries again.
			if (privateKeyStorage == null) {
				privateKeyStorage = createPrivateKeyStorage(lib, "");
			}
		}
		return privateKeyStorage;
	}

	public KeyStorage getPrivateExternalKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateExternalKeyStorage) {
			if (privateExternalKeyStorage == null) {
				resetPrivateExternalKeystorage(lib);
			}
		}
		return privateExternalKeyStorage;
	}

	public void resetPrivateExternalKeystorage(MobaFrameworkLib lib) {
		// Replaces the cached external storage every time it is called; if creation fails the
		// field becomes null.
		privateExternalKeyStorage = createPrivateKeyStorage(lib, lib.getExternalStoragePath() + "/");
	}

	private KeyStorage createPrivateKeyStorage(MobaFrameworkLib lib, String basepath) {
		KeyStorage keystorage = null;
		try {
			// The digest of package name plus device key becomes both the file name (hex, after
			// basepath) and the IV, while KeyStorage itself gets the bare package name.
			String appKey = lib.getContext().getPackageName() + lib.DeviceKey();
			byte[] md5 = FrameworkUtility.digestMD5(appKey.getBytes());

			String filename = basepath + FrameworkUtility.hexString(md5);
			File file = FrameworkUtility.getFile(lib.getContext(), filename);
			// 新形式のファイルがなく旧形式のファイルがあれば、旧形式の内容を新形式へ移す
			if (!file.isFile()) {
				// The old format hashed the package name alone and used that digest as its IV.
				String oldAppKey = lib.getContext().getPackageName();
				byte[] oldMd5 = FrameworkUtility.digestMD5(oldAppKey.getBytes());
				String oldFilename = basepath + FrameworkUtility.hexString(oldMd5);

				if (FrameworkUtility.getFile(lib.getContext(), oldFilename).isFile()) {
					DLog.debug("old file: " + oldFilename);
					KeyStorage oldstorage = createKeyStorage(lib, oldFilename, lib.getContext()
							.getPackageName(), oldMd5);
					keystorage = createKeyStorage(lib, filename, lib.getContext().getPackageName(),
							md5);
					// Returned directly, so the new-format storage is not opened a second time
					// below.
					oldstorage.copyTo(keystorage);
					return keystorage;
				}
			}
			keystorage = createKeyStorage(lib, filename, lib.getContext().getPackageName(), md5);
		} catch (KeyStorageException e) {
			e.printStackTrace();
			keystorage = null;
		}
		return keystorage;
	}

	/**
	 * On a KeyStorageDecryptoException the file is rotated with rotateStorageFile and opening is
	 * retried recursively under the same name; any other KeyStorageException reaches the caller.
	 */
	private KeyStorage createKeyStorage(MobaFrameworkLib lib, String filename, String packageName,
			byte[] iv) throws KeyStorageException {
		KeyStorage keystorage;
		try {
			keystorage = new KeyStorage(lib, filename, lib.getContext().getPackageName(), iv);
		} catch (KeyStorageDecryptoException e) {
			e.printStackTrace();
			DLog.debug("rotate filename: " + filename);
			FrameworkUtility.rotateStorageFile(lib.getContext(), filename);
			keystorage = createKeyStorage(lib, filename, lib.getContext().getPackageName(), iv);
		}
		return keystorage;
	}

}
