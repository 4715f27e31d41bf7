/*
 * Wraps Volley's ImageLoader. The first instance creates and starts a request queue for the whole
 * process. Every instance reads and fills one static LRU cache, so get returns a picture that was
 * already loaded at once.
 */
package com.telveza.volley.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * Loads pictures through Volley's ImageLoader; every instance shares one request queue and one
 * in-memory cache, so a picture loaded once comes back at once.
 */
public class VolleyImageLoader {
	private static RequestQueue sQueue;
	/**
	 * sizeOf counts bytes, so the limit is 8 MiB of pixel data. A 600 × 400 picture at 4 bytes per
	 * pixel takes 960,000 bytes, so about eight fit before the least recently used one is evicted.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ImageLoader mImageLoader;

	public VolleyImageLoader(Context context) {
		// The class lock ensures that constructors running at the same time create and start only
		// one queue.
		synchronized (VolleyImageLoader.class) {
			if (sQueue == null) {
				// NoCache means Volley keeps no disk copy; only the memory cache remembers
				// pictures.
				sQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
				sQueue.start();
			}
		}
		mImageLoader = new ImageLoader(sQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return sCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				sCache.put(url, bitmap);
			}
		});
	}

	public ImageLoader.ImageContainer get(String url, ImageLoader.ImageListener listener) {
		return mImageLoader.get(url, listener);
	}

	/**
	 * maxWidth and maxHeight let Volley decode a scaled-down bitmap, and ImageLoader caches each
	 * requested size under its own key.
	 */
	public ImageLoader.ImageContainer get(String url, ImageLoader.ImageListener listener, int maxWidth, int maxHeight) {
		return mImageLoader.get(url, listener, maxWidth, maxHeight);
	}
}
