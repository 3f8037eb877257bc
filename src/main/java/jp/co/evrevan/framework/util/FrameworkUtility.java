/*
 * Static helpers for an Android app: little-endian conversion between int/long values and byte
 * arrays, byte comparison, reading whole streams, files and assets into byte arrays, and writing
 * files under a file lock, often through a temporary file that is renamed into place. It also
 * covers MD5 and SHA-1 digests rendered as hex, URL-safe Base64 and small string checks. Paths
 * starting with "/" are taken as absolute, and other names resolve in the app's private files
 * directory through the Context; getFile and readFiledata share this rule. Every write goes
 * through one locked-stream helper, which tries for the lock up to ten times, 100 ms apart, before
 * throwing.
 */
package jp.co.evrevan.framework.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evrevan.framework.ByteBuilder;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.ExternalStorageException;
import jp.co.evrevan.framework.FileLockException;
import jp.co.evrevan.framework.MakeDirectoryException;
import jp.co.evrevan.framework.ThreadSleepException;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class FrameworkUtility {
	//----------------------------------------------------------
	/**
	 * intを4バイトのbyte配列に変換する
	 * @param i
	 * @param input input.length >= idx + 4 の場合はinputに変換値をセットする
	 * @param idx
	 * @return 4バイトのbyte配列
	 */
	public static final byte[] int2byte_l(int i, byte[] input, int idx) {
		// The array made here holds exactly 4 bytes, so idx must be 0 when input is null; a
		// supplied array needs at least idx + 4 bytes.
		if(input == null) input = new byte[4];
		for (int j = 0; j < 4; j++) {
			int offset = j * 8;
			// Byte j takes bits 8j to 8j+7, lowest first, so 0x12345678 is stored as 78 56 34 12.
			// The unsigned shift and the mask keep just those 8 bits.
			input[idx+j] = (byte)((i >>> offset) & 0xff);
		}
		return input;
	}

	/**
	 * intを4バイトのbyte配列に変換する(littlendian)
	 * @param i
	 * @return 4バイトのbyte配列
	 */
	public static final byte[] int2byte_l(int i) {
		return int2byte_l(i, null, 0);
	}

	//----------------------------------------------------------
	/**
	 * longを8バイトのbyte配列に変換する(littlendian)
	 * @param l
	 * @param input input.length >= idx + 8 の場合はinputに変換値をセットする
	 * @param idx 0オリジンで指定
	 * @return 8バイトのbyte配列
	 */
	public static final byte[] long2byte_l(long l, byte[] input, int idx) {
		// As in the int version, the new 8-byte array fits only idx 0.
		if(input == null) input = new byte[8];
		for (int j = 0; j < 8; j++) {
			int offset = j * 8;
			input[idx+j] = (byte)((l >>> offset) & 0xff);
		}
		return input;
	}

	/**
	 * longを8バイトのbyte配列に変換する(littlendian)
	 * @param l
	 * @return 8バイトのbyte配列
	 */
	public static final byte[] long2byte_l(long l) {
		return long2byte_l(l, null, 0);
	}

	//----------------------------------------------------------
	/**
	 * 4バイトのbyte配列を32ビット整数に変換
	 * @param input
	 * @return -1: 4バイトのbyte配列でない場合
	 */
	public static final int byte2int_l(byte[] input, int idx) {
		int val;
		// Fewer than 4 bytes from idx, or a null array, gives -1 instead of an exception.
		if(input == null || input.length < idx+4) {
			// error
			val = -1;
		} else {
			val = 0;
			for (int j = 0; j < 4; j++) {
				int offset = j * 8;
				// Masking with 0xff stops sign extension, so byte 0x80 adds 128, not -128.
				// Shifting byte j left by 8j rebuilds 78 56 34 12 as 0x12345678.
				val += (input[idx+j] & 0xff) << offset;
			}
		}
		return val;
	}

	/**
	 * 4バイトのbyte配列を32ビット整数に変換(littlendian)
	 * @param input
	 * @return -1: 4バイトのbyte配列でない場合
	 */
	public static final int byte2int_l(byte[] input) {
		return byte2int_l(input, 0);
	}

	//----------------------------------------------------------
	/**
	 * 8バイトのbyte配列を64ビット整数に変換(littlendian)
	 * @param input
	 * @param idx
	 * @return -1: 8バイトのbyte配列でない場合
	 */
	public static final long byte2long_l(byte[] input, int idx) {
		long val;
		if(input == null || input.length < idx+8) {
			// error
			val = -1;
		} else {
			val = 0;
			for (int j = 0; j < 8; j++) {
				int offset = j * 8;
				// The cast to long must come before the shift, because an int shift by 32 or more
				// wraps its distance and would drop the upper four bytes.
				val += ((long)(input[idx+j] & 0xff)) << offset;
			}
		}
		return val;
	}

	/**
	 * 8バイトのbyte配列を64ビット整数に変換(littlendian)
	 * @param input
	 * @return
	 */
	public static final long byte2long_l(byte[] input) {
		return byte2long_l(input, 0);
	}

	//----------------------------------------------------------
	/**
	 * 2つのバイト配列が等しいか比較する
	 * @param b1 nullの場合はfalseが返る
	 * @param b2 nullの場合はfalseが返る
	 * @return
	 */
	public static final boolean equalBytes(byte[] b1, byte[] b2) {
		// どちらかがnullの場合はfalse
		if(b1 == null || b2 == null) return false;
		// Arrays of different lengths are unequal before any byte is compared, and two empty
		// arrays are equal.
		if(b1.length != b2.length) return false;
		for (int i = 0; i < b1.length; i++) {
			if(b1[i] != b2[i]) {
				// 値が違うのでfalseを返す
				return false;
			}
		}
		return true;
	}

	//----------------------------------------------------------
	public static final byte[] str2byte(String a) {
		if(a == null) a = "";
		// getBytes uses the platform default charset, and null becomes an empty array.
		return a.getBytes();
	}

	public static final void println(String a) {
        DLog.debug(a);
	}

	public static final void println(byte[] ba) {
        DLog.debug(ba);
	}


	public static boolean isExternalFilepath(String filepath) {
		// Plain string-prefix test against the external storage root path; filepath must not be
		// null.
		return filepath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static boolean isWritableExternalStorage() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    return false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			return false;
		}
	}

	public static File getFile(Context context, String filepath) {
		File file;
		// A leading slash marks an absolute path; any other name is resolved by getFileStreamPath
		// inside the app's private files directory.
		if(filepath.startsWith("/")) {
			// 絶対パスの場合
			file = new File(filepath);
		} else {
			file = context.getFileStreamPath(filepath);
		}

		return file;
	}

	public static byte[] readFiledata(Context context, String filepath) throws IOException {
		byte[] data;
		if(filepath.startsWith("/")) {
			// 絶対パスの場合
			data = readFiledata(new File(filepath));
		} else {
			// Relative names open through openFileInput, the same directory that getFile uses.
			data = readFiledata(context.openFileInput(filepath));
		}
		return data;
	}

	public static byte[] readFiledata(File file) throws IOException {
		// A missing path or a directory gives null rather than an exception.
		if(!file.isFile()) return null;
		FileInputStream fis = new FileInputStream(file);
		return readFiledata(fis);
	}

	public static byte[] readFiledata(FileInputStream fis) throws IOException {
		if(fis == null) return null;

		byte data[] = readData(fis);

		return data;
	}

	public static byte[] readAssetData(Context context, String filename) throws IOException {
		// A null context or an empty name gives null without touching the assets.
		if(context == null || empty(filename)) return null;
		return readData(context.getAssets().open(filename));
	}

	public static byte[] readData(InputStream input) throws IOException {
		return readData(input, null);
	}

	public static interface IReadDataListener {
		void onReadData(byte[] buffer, int size);
	}
	public static byte[] readData(InputStream input, IReadDataListener listener) throws IOException {
		if(input == null) return null;

		ByteBuilder bb = new ByteBuilder();
		BufferedInputStream bis = new BufferedInputStream(input);
		try {
			// 長さ0のバッファでは読み込みが進まないため最低1バイト確保する
			byte buffer[] = new byte[Math.max(bis.available(), 1)];
			int size;
			while ((size = bis.read(buffer)) >= 0) {
				// A short read replaces the buffer with a trimmed copy, and that smaller buffer is
				// reused for later reads, so chunks can shrink. For example, a 10-byte buffer that
				// reads 4 bytes becomes a 4-byte buffer.
				if(size < buffer.length) {
					// データ末端の場合、sizeの長さのバッファにする
					byte newbuffer[] = new byte[size];
					System.arraycopy(buffer, 0, newbuffer, 0, size);
					buffer = newbuffer;
				}
				// With a listener, every chunk goes to it and bb stays empty, so the returned
				// array is empty.
				if(listener != null) {
					listener.onReadData(buffer, size);
				} else {
					bb.append(buffer, size);
				}
			}
		} finally {
			// Closing bis also closes the wrapped input, on success or failure.
			bis.close();
		}
		return bb.getBytes();
	}

	/**
	 * 内部ストレージにファイルを保存する
	 * @param context
	 * @param filepath
	 * @param buffer
	 * @return
	 * @throws IOException
	 * @throws ThreadSleepException
	 */
	public static boolean writeInnerFiledata(Context context, String filepath, byte[] buffer) throws IOException, ThreadSleepException {
		return writeInnerFiledata(context, filepath, Context.MODE_PRIVATE, buffer);
	}

	public static boolean writeInnerFiledata(Context context, String filepath, int mode, byte[] buffer) throws IOException, ThreadSleepException {
		boolean result = false;
		// いったんキャッシュディレクトリに保存する
		File tmp = File.createTempFile("tmp", "", context.getCacheDir());
		FileOutputStream fos = new FileOutputStream(tmp);
		boolean output = writeFiledata(fos, buffer);
		if(!output) {
			DLog.debug("write temp failed");
		} else {
			File file = getFile(context, filepath);
			// renameTo returns false instead of throwing; the temp file is then deleted.
			if(!tmp.renameTo(file)) {
				DLog.debug("rename failed: " + tmp.getAbsoluteFile() + " to " + file.getAbsolutePath());
				tmp.delete();
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 外部ストレージにファイルを保存する
	 * @param filepath
	 * @param buffer
	 * @return
	 * @throws IOException
	 * @throws ThreadSleepException
	 */
	public static boolean writeExtralFiledata(String filepath, byte[] buffer) throws IOException, ThreadSleepException {
		if(!isWritableExternalStorage()) {
			// Fails fast with ExternalStorageException unless storage is mounted read-write.
			throw new ExternalStorageException("media not mounted: stage: " + Environment.getExternalStorageState());
		}
		return writeFiledata(new File(filepath), buffer, true);
	}

	private static boolean writeFiledata(File file, byte[] buffer, boolean atomically) throws IOException, ThreadSleepException {
		boolean result = false;
		File dir = file.getParentFile();
		// Missing parent directories are created first; failure raises MakeDirectoryException.
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				throw new MakeDirectoryException("mkdirs failed: " + dir.getAbsolutePath());
			}
		}

		if(atomically) {
			// The temporary file is the target path plus ".tmp" in the same directory, so the
			// rename stays within one directory.
			File tmpfile = new File(file.getAbsoluteFile() + ".tmp");
			FileOutputStream fos = new FileOutputStream(tmpfile);
			boolean output = writeFiledata(fos, buffer);
			if(!output) {
				DLog.error("file output error: " + tmpfile.getAbsolutePath());
				result = false;
			} else if(!tmpfile.renameTo(file)) {
				DLog.error("file rename error: " + tmpfile.getAbsolutePath() + " to " + file.getAbsolutePath());
				if(!tmpfile.delete()) {
					DLog.error("tmpfile " + tmpfile.getAbsolutePath() + " delete failed");
				}
				result = false;
			} else {
				result = true;
			}
		} else {
			// Writes straight to the target; writeExtralFiledata always passes true, so this
			// branch is reached only by other callers.
			FileOutputStream fos = new FileOutputStream(file);
			result = writeFiledata(fos, buffer);
		}

		return result;
	}

	private static boolean writeFiledata(FileOutputStream fos, byte[] buffer) throws IOException, ThreadSleepException {
		FileChannel ch = fos.getChannel();
		// tryLock returns null while another program holds an overlapping lock; ten tries 100 ms
		// apart wait about one second in total before FileLockException.
		long loop = 10;
		FileLock lock = null;
		try {
			for(int i = 0; i < loop; i++) {
				lock = ch.tryLock();
				if(lock != null) break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt during the wait is turned into ThreadSleepException.
					throw new ThreadSleepException();
				}
			}
			if(lock == null) {
				throw new FileLockException();
			}
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try {
				bos.write(buffer);
			} finally {
				// Closing bos flushes it and closes fos, which also releases the lock with the
				// channel; the outer finally closes fos when an exception comes before bos exists.
				bos.close();
			}
		} finally {
			fos.close();
		}
		// Either returns true or throws, so write failures reach callers as exceptions.
		return true;
	}

	public static String executeCommand(String command) throws IOException, InterruptedException {
		// The command string is run through Runtime.exec, and only its standard output is
		// collected into the returned text.
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		char buffer[] = new char[4096];
		StringBuffer sb = new StringBuffer();
		while(true) {
			int	read = reader.read(buffer);
			if (read <= 0) {
				break;
			}
			sb.append(buffer, 0, read);
		}
		reader.close();
		// Waits for the process only after its output is fully read; the exit code is not
		// returned.
		p.waitFor();
		return sb.toString();
	}

	public static byte[] digestMD5(byte[] data) {
		byte[] ret;
		try {
			// If MD5 is unavailable the result is an empty array, which hexString turns into "".
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			ret = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// エラー発生時
			ret = new byte[0];
		}
		return ret;
	}
	public static byte[] digestMD5(String text) {
		// Both text overloads hash the platform-default bytes of the string; the long overload
		// hashes its decimal text.
		return digestMD5(text.getBytes());
	}

	public static String digestMD5String(byte[] data) {
		byte[] ret = digestMD5(data);
		return hexString(ret);
	}
	public static String digestMD5String(String text) {
		return digestMD5String(text.getBytes());
	}
	public static String digestMD5String(long inl) {
		return digestMD5String(String.valueOf(inl));
	}

	public static byte[] digestSHA1(byte[] data) {
		byte[] ret;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(data);
			ret = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// エラー発生時
			ret = new byte[0];
		}
		return ret;
	}
	public static byte[] digestSHA1(String text) {
		return digestSHA1(text.getBytes());
	}

	public static String digestSHA1String(byte[] data) {
		byte[] ret = digestSHA1(data);
		return hexString(ret);
	}
	public static String digestSHA1String(String text) {
		return digestSHA1String(text.getBytes());
	}

	public static String hexString(byte[] data) {
		return hexString(data, false);
	}
	public static String hexString(byte[] data, boolean space) {
		StringBuilder sb = new StringBuilder();
		if(data != null) {
			for (int i = 0; i < data.length; i++) {
				// Each byte is written as unsigned hex with no zero padding, so 0x0a gives "a" and
				// 0xff gives "ff".
				sb.append(Integer.toHexString(data[i] & 0xff));
				if(space) sb.append(" ");
			}
		}
		return sb.toString();
	}

	public static String encodeBase64Url(byte[] input) {
		// URL-safe Base64 uses - and _ and has no padding or line breaks; decodeBase64Url uses the
		// same flags, so the two round-trip.
		String encodeStr = Base64.encodeToString(input, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		return encodeStr;
	}

	public static byte[] decodeBase64Url(String encodeStr) {
		return Base64.decode(encodeStr, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
	}

	public static boolean empty(String s) {
		if(s == null) return true;
		if(s.equals("")) return true;
		if(s.equals(false)) return true;
		return false;
	}

	public static boolean empty(Object o) {
		if(o == null) return true;
		// Besides null, any object equal to "" or to Boolean.FALSE counts as empty, so a Boolean
		// false gives true.
		if(o.equals("")) return true;
		if(o.equals(false)) return true;
		return false;
	}

	public static String booleanToString(boolean value) {
		// Encodes true as "1" and false as "0".
		return value ? "1" : "0";
	}

	public static void rotateStorageFile(Context context, String logfilename) {
		// データストレージ上の既存ファイルを別名(サフィックス.現在時刻で)にリネームする
		File f = getFile(context, logfilename);

		// The new name adds "." and the current time in milliseconds, and the method gives no sign
		// whether the rename succeeded.
		File f2 = getFile(context, logfilename + "." + System.currentTimeMillis());
		f.renameTo(f2);
	}

}
