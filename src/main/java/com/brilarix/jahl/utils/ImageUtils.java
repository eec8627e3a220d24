/*
 * Static helpers that share size limits: getCompressImage decodes a file no larger than MAX_SIDE,
 * compressImage brings a bitmap near MAX_BYTES by lowering JPEG quality, compressBitmap2Bytes
 * scales a head photo to CROP_SIDE wide, and validPicture rejects files whose shorter side is
 * under MIN_SIDE. The decoding helpers return null on failure rather than throwing, so callers
 * must check the result.
 */
package com.brilarix.jahl.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Picture helpers: reading, scaling, rotating, compressing and saving bitmaps.
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();

	/** Longest side of a picture decoded by getCompressImage. */
	private static final int MAX_SIDE = 1024;
	/** compressImage lowers the JPEG quality until the picture is this small. */
	private static final int MAX_BYTES = 100 * 1024;
	/** Side of the cropped head photo. */
	private static final int CROP_SIDE = 300;
	/** Shortest side validPicture accepts. */
	private static final int MIN_SIDE = 200;

	/** Downloads and decodes a picture; null on failure. */
	public static Bitmap getbitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "getbitmap " + url, e);
			return null;
		}
	}

	/** The file path of a picture picked from the gallery, or null. */
	public static String getRealPathFromUri(Context ctx, Uri uri) {
		return getDataPath(ctx, uri, MediaStore.Images.Media.DATA);
	}

	/** The file path of a picked video, or null. */
	public static String getVideoRealPathFromUri(Context ctx, Uri uri) {
		return getDataPath(ctx, uri, MediaStore.Video.Media.DATA);
	}

	private static String getDataPath(Context ctx, Uri uri, String column) {
		if (uri == null) {
			return null;
		}
		// A file URI already holds the path; any other URI goes through the content resolver.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cur = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cur == null) {
			return null;
		}
		String path = null;
		// The path stays null when the cursor has no rows or lacks the column.
		if (cur.moveToFirst() && cur.getColumnIndex(column) >= 0) {
			path = cur.getString(cur.getColumnIndex(column));
		}
		cur.close();
		return path;
	}

	/** The EXIF rotation of a picture file in degrees (0, 90, 180, 270). */
	public static int getPictureOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			Log.e(TAG, "getPictureOrientation " + path, e);
		}
		// Any other EXIF value, a missing tag or an unreadable file gives 0, meaning no rotation.
		return 0;
	}

	/** Decodes a picture file scaled down to at most MAX_SIDE; null if it is not a picture. */
	public static Bitmap getCompressImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the size, so no pixels are allocated before the sample size is
		// chosen.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample size doubles until the longer side fits, e.g. a 4000x3000 photo tries 1 and
		// 2, then 4 gives 1000, which is not above 1024, so it decodes at 1000x750.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** A JPEG copy of the bitmap no bigger than MAX_BYTES (as far as quality 10 allows). */
	public static Bitmap compressImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality drops by 10 while the output is above MAX_BYTES, stopping at 10 even if still
		// too large; the bytes are decoded back, so the returned bitmap carries the compression
		// artefacts but keeps its pixel dimensions.
		while (out.size() > MAX_BYTES && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return Bytes2Bitmap(out.toByteArray());
	}

	/** The cropped head photo as JPEG bytes, scaled down to CROP_SIDE. */
	public static byte[] compressBitmap2Bytes(Bitmap bitmap) {
		Bitmap scaled = bitmap;
		if (bitmap.getWidth() > CROP_SIDE) {
			// The height keeps the aspect ratio with integer division, e.g. 600x800 becomes
			// 300x400; bitmaps 300 wide or narrower are encoded unchanged.
			scaled = Bitmap.createScaledBitmap(bitmap, CROP_SIDE, bitmap.getHeight() * CROP_SIDE / bitmap.getWidth(), true);
		}
		byte[] bytes = Bitmap2Bytes(scaled);
		// Only the scaled copy made here is recycled; the caller's bitmap stays usable.
		if (scaled != bitmap) {
			scaled.recycle();
		}
		return bytes;
	}

	/** A copy of the bitmap rotated by degree (clockwise). */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		Matrix m = new Matrix();
		m.postRotate(degree);
		// The filter flag smooths the result; for 90 or 270 degrees width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** Saves the bitmap as a JPEG file (creating its folder). */
	public static void bitmap2File(Bitmap bitmap, String path) {
		File file = new File(path);
		// The path must include a folder part, since its parent folder is created here.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality 90, the same as Bitmap2Bytes; write errors are only logged, so the caller
			// gets no exception.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "bitmap2File " + path, e);
		}
	}

	public static Bitmap Bytes2Bitmap(byte[] b) {
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Whether a picture file is big enough to be uploaded (shortest side at least MIN_SIDE). */
	public static boolean validPicture(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Only the bounds are decoded, so the check stays cheap even for large files.
		return Math.min(opts.outWidth, opts.outHeight) >= MIN_SIDE;
	}

	/** Decodes a drawable resource with little memory (RGB_565). */
	public static WeakReference<Bitmap> readBitMapFromResource(Context ctx, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4, giving up transparency.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream in = ctx.getResources().openRawResource(resId);
		// Only the weak reference holds the bitmap, so the caller must take a strong reference at
		// once or it may be collected.
		return new WeakReference<Bitmap>(BitmapFactory.decodeStream(in, null, opts));
	}

	/** A round copy of the bitmap (the biggest centred circle); the bitmap passed in is recycled. */
	public static Bitmap convert2CircleAndRecycle(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The square side is the shorter edge and left/top centre it, e.g. 400x300 gives side 300,
		// left 50, top 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// SRC_IN keeps the picture only where the circle was drawn, so everything outside it stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		// The input is recycled, so the caller must not use it afterwards.
		bitmap.recycle();
		return out;
	}
}
