/*
 * Keeps a running crash log: one static call appends a timestamped tag to crash.log in the
 * directory that ApplicationAttr names.
 */
package com.dallatia.rxcam.util;

import com.dallatia.rxcam.db.ApplicationAttr;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes crash notes into the crash-log directory.
 */
public class CrashHandler {

	/**
	 * Appends one line with the time and the tag to crash.log. Nothing is written while the
	 * crash-log directory is unknown.
	 */
	public static void saveCrashInfo2File(String tag) {
		String dir = ApplicationAttr.getCrashLogSaveDir();
		if (dir == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			// The name is joined without a separator, so the directory must end with one; true
			// opens the file for appending.
			FileWriter writer = new FileWriter(dir + "crash.log", true);
			writer.write(time + " " + tag + "\n");
			writer.close();
		} catch (IOException e) {
			// A failed write is only printed, so the caller never sees an exception.
			e.printStackTrace();
		}
	}
}
