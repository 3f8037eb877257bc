/*
 * Persists a key/value store in one AES-encrypted file, placed internally or externally according
 * to the file path. The AES key is the MD5 of deviceKey followed by cryptoKey, with a
 * caller-supplied IV; the same concatenated string is passed to PackSF2. Each get and set re-reads
 * the file under the instance lock, and set writes it back, so each call works from the file's
 * current contents. A missing file is created empty during construction.
 */
package jp.co.evrevan.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

class KeyStorage
{
	private PackSF2 storage;
	private String filename;
	private String cryptoKey;
	private byte[]	iv;
	private byte[]	hash;
	private Context context;
	private boolean is_external;

	public KeyStorage(MobaFrameworkLib lib, String filename, String cryptoKey, byte[] iv)
		throws KeyStorageException
	{
		this(lib, filename, cryptoKey, iv, lib.DeviceKey());
	}

	public KeyStorage(MobaFrameworkLib lib, String filename, String cryptoKey, byte[] iv, String deviceKey)
		throws KeyStorageException
	{
		DLog.debug("filename: " + filename);

		// Example: deviceKey D and cryptoKey C give the string "DC", whose 16-byte MD5 digest
		// becomes the AES key.
		String s = deviceKey + cryptoKey;
		byte[] hash = FrameworkUtility.digestMD5(s.getBytes());
		is_external = FrameworkUtility.isExternalFilepath(filename);
		this.filename = filename;
		this.cryptoKey = s;
		this.iv = iv;
		this.hash = hash;
		context = lib.getContext();
		refresh();
	}

	public void clean() throws KeyStorageException {
		File file = FrameworkUtility.getFile(context, filename);
		if (file.isFile()) {
			if (!file.delete()) {
				throw new KeyStorageException("can't delete file " + filename);
			}
		}
	}

	public void refresh() throws KeyStorageException
	{
		File file = FrameworkUtility.getFile(context, filename);
		if (file.isFile()) {
			DLog.debug("load file: " + filename);
			byte[] data = null;
			try {
				data = FrameworkUtility.readFiledata(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (data == null)
				throw new KeyStorageException("refresh error: can't read " + file.getAbsolutePath());

			// A failed decrypt throws KeyStorageDecryptoException, so callers can tell it apart
			// from a read error.
			data = CryptoAES.decryptoData(data, hash, iv);
			if (data == null)
				throw new KeyStorageDecryptoException("refresh error: decrypto data failed " + file.getAbsolutePath());

			PackSF2 pack = new PackSF2(cryptoKey);
			if (!pack.parsePackdata(data))
				throw new KeyStorageException("refresh error: pack data loading failed " + file.getAbsolutePath());

			storage = pack;
		}
		else {
			// No file yet: start an empty store and write it, so construction leaves a file on
			// disk.
			storage = new PackSF2(cryptoKey);
			write();
		}
	}

	public void write()
		throws KeyStorageException
	{
		if (storage != null) {
			DLog.debug("write store to " + filename);
			try {
				boolean file_ok;
				if (is_external) {
					file_ok = FrameworkUtility.writeExtralFiledata(filename, CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
				}
				else {
					file_ok = FrameworkUtility.writeInnerFiledata(context, filename, CryptoAES.encryptoData(storage.PutFiles(), hash, iv));
				}
				DLog.debug("is_external: " + is_external + " write file: " + file_ok);
				// A write counts as failed unless the helper reports success and the file exists
				// afterwards.
				if (!file_ok || !FrameworkUtility.getFile(context, filename).isFile())
					throw new KeyStorageException("write error: no create file " + filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new KeyStorageException("write error: IOException", e);
			}
			catch (ThreadSleepException e) {
				e.printStackTrace();
				throw new KeyStorageException("write error: ThreadSleepException", e);
			}
		}
	}

	public void set(String key, String value)
		throws KeyStorageException
	{
		synchronized (this) {
			refresh();
			DLog.debug("set " + key + " to " + value);
			storage.addFile(key, value);
			write();
		}
	}

	public String get(String key)
		throws KeyStorageException
	{
		synchronized (this) {
			refresh();
			return storage.getPackDataString(key);
		}
	}
	public String getFilename() {
		return filename;
	}

	/**
	 * Copies entries into the target's in-memory store, writes the target file, then re-reads it
	 * so the target matches what is on disk.
	 */
	public void copyTo(KeyStorage toObject) throws KeyStorageException {
		storage.copyTo(toObject.storage);
		toObject.write();
		toObject.refresh();
	}
}
