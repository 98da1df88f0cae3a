package com.beldetia.os;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: messages at or above the level (android.util.Log levels) go to logcat and, once
 * started, are also appended to a file.
 */
public class LogCatHelper {
	private static final String FILE_NAME = "xdevice.log";
	/**
	 * VERBOSE lets every message through until setLevel raises it.
	 */
	protected static int sLevel = Log.VERBOSE;
	protected static LogCatHelper sInstance;

	protected final File mFile;
	protected boolean mStarted;

	protected LogCatHelper(File file) {
		mFile = file;
	}

	public static void setLevel(int level) {
		sLevel = level;
	}

	/**
	 * The helper that writes to a file in the directory, or in the app's external files folder
	 * when it is null; with no context it writes no file.
	 */
	public static synchronized LogCatHelper getInstance(Context context, String directory) {
		File dir = directory != null ? new File(directory)
				: context != null ? context.getExternalFilesDir(null) : null;
		File file = context == null || dir == null ? null : new File(dir, FILE_NAME);
		// Keeps the current helper, and its started flag, unless a different file is asked for; a
		// call that yields no file never replaces it.
		if (sInstance == null || (file != null && !file.equals(sInstance.mFile)))
			sInstance = new LogCatHelper(file);
		return sInstance;
	}

	public void start() {
		mStarted = true;
	}

	public static void LOGV(String tag, String msg) {
		log(Log.VERBOSE, "V", tag, msg);
	}

	public static void LOGD(String tag, String msg) {
		log(Log.DEBUG, "D", tag, msg);
	}

	public static void LOGI(String tag, String msg) {
		log(Log.INFO, "I", tag, msg);
	}

	public static void LOGE(String tag, String msg) {
		log(Log.ERROR, "E", tag, msg);
	}

	protected static void log(int level, String letter, String tag, String msg) {
		// Messages below sLevel go neither to logcat nor to the file.
		if (level < sLevel)
			return;
		Log.println(level, tag, msg);
		// Read once, as getInstance can replace it meanwhile.
		LogCatHelper helper = sInstance;
		if (helper != null && helper.mStarted && helper.mFile != null)
			helper.append(letter + "/" + tag + ": " + msg);
	}

	protected synchronized void append(String line) {
		File dir = mFile.getParentFile();
		// Makes the folder on first write; each line reopens the file in append mode.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		try (FileWriter writer = new FileWriter(mFile, true)) {
			writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
		} catch (Exception e) {
			// Logs through Log directly, so a failed write does not loop back into append.
			Log.e("LogCatHelper", "cannot write " + mFile, e);
		}
	}
}
