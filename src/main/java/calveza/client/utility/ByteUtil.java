/*
 * Byte-array helpers for message framing: conversion to and from text in the Const.ENCODE charset,
 * concatenation, searching, splitting and trimming. lengthOf and split both rest on the private
 * indexOf, a plain byte-by-byte scan. The methods that return arrays build new ones and leave
 * their inputs unchanged.
 */
package calveza.client.utility;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import calveza.client.Const;

/**
 * バイト列操作のユーティリティ。文字列との変換は Const.ENCODE で行う。
 */
public class ByteUtil {
	/**
	 * Resolved once when the class loads, so an unknown Const.ENCODE name makes class
	 * initialisation fail.
	 */
	private static final Charset CHARSET = Charset.forName(Const.ENCODE);

	/**
	 * 16ビットPCMを下位バイトが先のバイト列に変換する。
	 */
	public static byte[] toLittleEndian(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Each sample becomes two bytes, low byte first: 0x1234 gives 0x34 then 0x12; the cast
			// keeps the low 8 bits and the shift is arithmetic, so -1 gives 0xFF, 0xFF.
			bytes[i * 2] = (byte) samples[i];
			bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	public static byte[] getBytes(CharSequence text) {
		return text.toString().getBytes(CHARSET);
	}

	public static String getString(byte[] data) {
		return new String(data, CHARSET);
	}

	public static String getString(byte[] data, int offset, int length) {
		return new String(data, offset, length, CHARSET);
	}

	/**
	 * 複数のバイト列を順に連結する。
	 */
	public static byte[] bindBytes(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}

	/**
	 * offsetからdataLengthまでで最初に見つかったpatternの終わりまでのバイト数。見つからなければ0。
	 */
	public static int lengthOf(byte[] data, int offset, int dataLength, byte[] pattern) {
		int index = indexOf(data, offset, dataLength, pattern);
		// The count runs from offset to the end of the match: with offset 2, a match at 5 and a
		// 2-byte pattern it is 5 + 2 - 2 = 5.
		return (index < 0) ? 0 : index + pattern.length - offset;
	}

	/**
	 * offsetからlengthバイトの複製。配列の終わりで止まる。
	 */
	public static byte[] wrap(byte[] data, int offset, int length) {
		// The end is clamped to the array length and never falls below offset, so a length past
		// the end gives a shorter copy and a negative length gives an empty one; an offset beyond
		// the array still throws.
		return Arrays.copyOfRange(data, offset, Math.max(offset, Math.min(data.length, offset + length)));
	}

	/**
	 * delimiterの前後の断片のリスト。先頭と末尾の空の断片も含む。
	 */
	public static List<byte[]> split(byte[] data, byte[] delimiter) {
		List<byte[]> pieces = new ArrayList<byte[]>();
		int start = 0;
		int index;
		// Splitting "a,,b" on "," gives a, an empty piece and b; data with no delimiter gives one
		// piece holding all of it.
		while ((index = indexOf(data, start, data.length, delimiter)) >= 0) {
			pieces.add(Arrays.copyOfRange(data, start, index));
			start = index + delimiter.length;
		}
		pieces.add(Arrays.copyOfRange(data, start, data.length));
		return pieces;
	}

	/**
	 * 前後の空白文字を除いたバイト列。
	 */
	public static byte[] trim(byte[] data) {
		int start = 0;
		int end = data.length;
		// Only bytes 0 to 32 count as whitespace; the >= 0 test keeps the negative bytes of
		// multi-byte characters from being trimmed.
		while (start < end && data[start] <= ' ' && data[start] >= 0) {
			start++;
		}
		while (end > start && data[end - 1] <= ' ' && data[end - 1] >= 0) {
			end--;
		}
		return Arrays.copyOfRange(data, start, end);
	}

	public static boolean isEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	private static int indexOf(byte[] data, int offset, int dataLength, byte[] pattern) {
		// The loop stops once fewer than pattern.length bytes remain before dataLength, so data[i
		// + j] never reads past dataLength; the worst case takes data length times pattern length
		// steps.
		for (int i = offset; i + pattern.length <= dataLength; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
