/*
 * Reads bundled pictures by their asset path and decodes them; any read failure gives null.
 */
package com.telveza.internal.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the dialogs' pictures from the assets.
 */
public class DialogMaterialGetter {
	/** The asset at that path, decoded; null when it is missing. */
	public static Bitmap getBitmapFromFileName(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			// decodeStream also returns null for bytes that are not an image, so callers must
			// check for null in both cases.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
