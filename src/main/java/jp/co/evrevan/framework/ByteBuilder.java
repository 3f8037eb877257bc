package jp.co.evrevan.framework;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes piece by piece, like StringBuilder does for text.
 */
public class ByteBuilder {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ByteBuilder() {
	}

	/**
	 * @param initial 先頭に置くデータ null可
	 */
	public ByteBuilder(byte[] initial) {
		if (initial != null) {
			append(initial);
		}
	}

	public ByteBuilder append(byte[] data) {
		// A null array throws NullPointerException here; only the constructor accepts null.
		return append(data, data.length);
	}

	/**
	 * Appends the first size bytes of data.
	 */
	public ByteBuilder append(byte[] data, int size) {
		// A size larger than data.length, or negative, throws IndexOutOfBoundsException.
		buffer.write(data, 0, size);
		return this;
	}

	/**
	 * Appends the text in the platform default charset, as String.getBytes() does elsewhere here.
	 */
	public ByteBuilder append(String text) {
		return append(text.getBytes());
	}

	public byte[] getBytes() {
		// Gives a copy, so later appends do not change an array already returned.
		return buffer.toByteArray();
	}
}
