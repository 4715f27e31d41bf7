/*
 * Stores long values in a Properties file under ROOT. Each setLong reloads the whole file, changes
 * one key and writes everything back, so the earlier keys survive.
 */
package com.telveza.internal;

import com.telveza.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Values the SDK keeps, in a Properties file under {@link DexConstants#ROOT}.
 */
public class SharedDataHelper {
	private static final String FILE_NAME = "shared_data.properties";
	private static final SharedDataHelper sInstance = new SharedDataHelper();

	public static SharedDataHelper getInstance() {
		return sInstance;
	}

	/**
	 * The method is synchronized on the single instance, so calls from this process never
	 * interleave their read and write. Loading first keeps the other keys, because store writes
	 * only what the object holds. Any IOException is logged and the value is not stored.
	 */
	public synchronized void setLong(String key, long value) {
		File file = new File(DexConstants.ROOT, FILE_NAME);
		Properties properties = new Properties();
		try {
			file.getParentFile().mkdirs();
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				properties.load(in);
				in.close();
			}
			properties.setProperty(key, String.valueOf(value));
			OutputStream out = new FileOutputStream(file);
			properties.store(out, null);
			out.close();
		} catch (IOException e) {
			LogUtil.d("walkfree", "setLong failed: " + e);
		}
	}
}
