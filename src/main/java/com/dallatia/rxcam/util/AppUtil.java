/*
 * Groups static helpers that keep no state except the DDNS map. The string checks return false on
 * null, the escaping returns null on null, and the file-name and path helpers read the clock and
 * the app's assets.
 */
package com.dallatia.rxcam.util;

import android.content.Context;

import com.dallatia.rxcam.db.ApplicationAttr;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Input checks, SQL escaping, media file names and shared caches used by the screens.
 */
public class AppUtil {

	/**
	 * One map for the whole process; getDDNSHashtable hands it out as is, so a change by any
	 * caller is seen by all.
	 */
	private static final Map<String, List<String>> ddnsHashtable = new HashMap<String, List<String>>();

	/**
	 * True for a non-empty string of digits only.
	 */
	public static boolean checkStrIsNum(String str) {
		// matches tests the whole string, so "" and "12a" both fail.
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * True for a non-empty string of ASCII letters and digits only.
	 */
	public static boolean checkStrIsNumChar(String str) {
		return str != null && str.matches("[0-9A-Za-z]+");
	}

	/**
	 * True for a non-empty string of visible ASCII characters: letters, digits and symbols, no
	 * spaces.
	 */
	public static boolean checkStrIsNumCharSymbol(String str) {
		// 0x21 to 0x7E is every printable ASCII character except the space, 0x20.
		return str != null && str.matches("[\\x21-\\x7E]+");
	}

	/**
	 * True for a dotted IPv4 address with four parts of 0 to 255.
	 */
	public static boolean IPisCorrect(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escapes a value for use inside a '...' SQL literal.
	 */
	public static String sqliteEscape(String keyWord) {
		if (keyWord == null) {
			return null;
		}
		// For example, O'Neil becomes O''Neil.
		return keyWord.replace("'", "''");
	}

	/**
	 * A bare file name for a new recording ("VIDEO") or snapshot ("IMAGE"), made of the kind, the
	 * current time and the suffix that keeps names of one batch apart.
	 */
	public static String getMediaFileName(String kind, String suffix) {
		// Milliseconds are included, so only names made within the same millisecond depend on the
		// suffix.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		// Any kind other than "IMAGE" gets .rec; for example ("IMAGE", "3") gives IMAGE_ followed
		// by 17 digits, _3 and .jpg.
		String ext = "IMAGE".equals(kind) ? ".jpg" : ".rec";
		return kind + "_" + time + (suffix == null || suffix.length() == 0 ? "" : "_" + suffix) + ext;
	}

	/**
	 * Rebuilds the database directory from program.properties when the application state lost it.
	 */
	public static void initDBPath(Context context) {
		// Once a directory is set, the properties file is not read again.
		if (ApplicationAttr.getEyehomedbdir() != null) {
			return;
		}
		Properties pro = new Properties();
		try {
			pro.load(context.getAssets().open("program.properties"));
		} catch (IOException e) {
			// If the file cannot be read, pro stays empty and getProperty yields null.
			e.printStackTrace();
		}
		ApplicationAttr.setEyehomedbdir(pro.getProperty("dbpath"));
	}

	/**
	 * Sorts the array in place, ascending.
	 */
	public static void BubbleSort(int[] array) {
		// Each pass moves the largest remaining value to the end, so pass i can stop i places
		// earlier; arrays of 0 or 1 element are left as they are.
		for (int i = 0; i < array.length - 1; i++) {
			for (int j = 0; j < array.length - 1 - i; j++) {
				if (array[j] > array[j + 1]) {
					int temp = array[j];
					array[j] = array[j + 1];
					array[j + 1] = temp;
				}
			}
		}
	}

	/**
	 * The shared cache of DDNS look-ups: ID to [remote IP, media port].
	 */
	public static Map<String, List<String>> getDDNSHashtable() {
		return ddnsHashtable;
	}
}
