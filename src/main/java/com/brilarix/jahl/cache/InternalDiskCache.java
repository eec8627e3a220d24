/*
 * Supplies the context's internal cache directory as the base folder for CacheManager's second
 * constructor.
 */
package com.brilarix.jahl.cache;

import java.io.File;

import android.content.Context;

/**
 * The cache folder in the app's internal storage, used when no SD card is mounted.
 */
public class InternalDiskCache {

	public File getCacheDir(Context ctx) {
		return ctx.getCacheDir();
	}
}
