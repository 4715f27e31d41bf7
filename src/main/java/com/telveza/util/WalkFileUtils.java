/*
 * Tracks which message descs were shown today, in a text file under ROOT. Both methods read only
 * the lines stamped with today's date. Writing rewrites the file with today's lines alone, so
 * older days vanish on the next write. The class lock keeps a read from overlapping a rewrite
 * within this process.
 */
package com.telveza.util;

import android.content.Context;

import com.telveza.internal.DexConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records the messages shown today, one "date TAB desc" line each, in a file under
 * {@link DexConstants#ROOT}.
 */
public class WalkFileUtils {
	public static String sFileName = "walk_shown_messages.txt";

	public static synchronized boolean isMessageShown(Context context, String desc) {
		// An exact match on a whole desc; a desc shown on an earlier day counts as not shown.
		return readToday().contains(desc);
	}

	/** Records desc for today; other days' lines go. */
	public static synchronized void writeMsgToFile(Context context, String desc) {
		// There is no duplicate check: writing the same desc twice records it twice, and
		// isMessageShown gives the same answer either way.
		List<String> descs = readToday();
		descs.add(desc);
		File file = new File(DexConstants.ROOT, sFileName);
		file.getParentFile().mkdirs();
		String prefix = today() + "\t";
		try {
			// FileWriter truncates the file, so afterwards it holds only today's descs.
			Writer writer = new FileWriter(file);
			for (String line : descs) {
				writer.write(prefix + line + "\n");
			}
			writer.close();
		} catch (IOException e) {
			LogUtil.d("walkfree", "writeMsgToFile failed: " + e);
		}
	}

	private static List<String> readToday() {
		List<String> descs = new ArrayList<String>();
		String prefix = today() + "\t";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(DexConstants.ROOT, sFileName)));
			for (String line; (line = reader.readLine()) != null; ) {
				// Matching the date plus tab prefix skips other days' lines; what follows the
				// prefix is the desc.
				if (line.startsWith(prefix)) {
					descs.add(line.substring(prefix.length()));
				}
			}
			reader.close();
		} catch (IOException e) {
			// no file yet
		}
		return descs;
	}

	private static String today() {
		// Locale.US keeps the digits ASCII, so the prefix matches whatever the device locale is;
		// the date follows the device's time zone.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
}
