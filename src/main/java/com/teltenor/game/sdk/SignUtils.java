/*
 * Computes lowercase hexadecimal MD5 and SHA-1 digests of files and strings, checks a file against
 * an expected MD5, and builds a sorted, URL-encoded query string from a parameter map. Each digest
 * method feeds raw bytes to MessageDigest and passes the result through bytes2Hex. checkMd5
 * compares that hex text with a case-sensitive equals, so an expected value written in uppercase
 * does not match.
 */
package com.teltenor.game.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SignUtils {
	private static final String TAG = SignUtils.class.getSimpleName();

	/**
	 * 二进制转十六进制
	 */
	private static String bytes2Hex(byte[] b) {
		// Each byte becomes two chars, high nibble first. For example, 0xA3 (-93 as a signed byte)
		// gives indices 10 and 3, so "a3". The & 0xf keeps only the top nibble even though the
		// byte is sign-extended before the shift.
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		char[] buf = new char[b.length * 2];
		int index = 0;
		for (int i = 0; i < b.length; i++) {
			buf[index++] = hexDigit[b[i] >>> 4 & 0xf];
			buf[index++] = hexDigit[b[i] & 0xf];
		}
		return new String(buf);
	}

	/**
	 * 获取文件的MD5值
	 * 
	 * @param file
	 *            -待取MD5值的文件
	 */
	public static String getMd5ByFile(File file) {
		// value stays null if opening, hashing or reading throws, so callers get null rather than
		// an exception. The file is read in 8 KB chunks, so it is never held whole in memory.
		String value = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[8192];
			int byteCount;
			while ((byteCount = in.read(bytes)) > 0) {
				digester.update(bytes, 0, byteCount);
			}
			value = bytes2Hex(digester.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/**
	 * 获取文件的SHA1值
	 * 
	 * @param file
	 *            -待取SHA1值的文件
	 */
	public static String getSHA1ByFile(File file) {
		String value = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Same chunked read as getMd5ByFile, but SHA-1 yields 20 bytes, so the result is 40
			// hex chars instead of 32.
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			byte[] bytes = new byte[8192];
			int byteCount;
			while ((byteCount = in.read(bytes)) > 0) {
				digester.update(bytes, 0, byteCount);
			}
			value = bytes2Hex(digester.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/**
	 * 校验文件的MD5值
	 * 
	 * @param file
	 *            -待比较MD5值的文件
	 * @param md5
	 *            -正确的文件MD5码值
	 * @return 若文件MD5值一致返回true，否则返回false
	 */
	public static boolean checkMd5(File file, String md5) {
		// An empty expected value is rejected outright. A null file digest from an unreadable file
		// just fails the equals check below.
		if (TextUtils.isEmpty(md5))
			throw new RuntimeException("md5 cannot be empty");
		boolean result = false;
		String md5ForFile = SignUtils.getMd5ByFile(file);
		String tips = String.format("file's md5=%s, real md5=%s",
				md5ForFile, md5);
		Log.d(TAG, tips);
		if (md5.equals(md5ForFile)) {
			result = true;
		}
		return result;
	}

	public static String MD5Encode(String c) {
		String md5Result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes of c. Any exception, including one from a null c, is
			// swallowed and leaves the result null.
			md5Result = bytes2Hex(md.digest(c.getBytes("UTF-8")));
		} catch (Exception e) {
		}
		return md5Result;
	}

	/**
	 * 校验文件的MD5值
	 * 
	 * @param path
	 *            -待比较MD5值的文件路径
	 * @param md5
	 *            -正确的文件MD5码值
	 * @return 若文件MD5值一致返回true，否则返回false
	 */
	public static boolean checkMd5(String path, String md5) {
		return checkMd5(new File(path), md5);
	}

	public static String format(Map<String, String> parameters) {
		StringBuffer keys = new StringBuffer();
		// Copying into a TreeMap sorts entries by key, so the output order does not depend on the
		// caller's map type.
		parameters = new TreeMap<String, String>(parameters);
		try {
			Set<Map.Entry<String, String>> ens = parameters.entrySet();
			Map.Entry<String, String> temp = null;
			for (Iterator<Map.Entry<String, String>> it = ens.iterator(); it
					.hasNext();) {
				temp = it.next();
				String key = temp.getKey();
				String value = temp.getValue();
				// Only values are URL-encoded, not keys. For {b="x y", a="1"} the loop builds
				// "a=1&b=x+y&".
				keys.append(key).append("=")
						.append(URLEncoder.encode(value, "UTF-8"))
						.append("&");
			}
		} catch (UnsupportedEncodingException e) {
			System.out.println("Encode parameters failed.");
			e.printStackTrace();
		}

		// Drops the trailing '&'; Math.max turns an empty map into "". It then rewrites the
		// form-encoding '+' as %20 and '*' as %2A, so the example becomes "a=1&b=x%20y".
		return keys.toString().substring(0, Math.max(keys.length() - 1, 0))
				.replaceAll("\\+", "%20").replaceAll("\\*", "%2A");
	}
}
