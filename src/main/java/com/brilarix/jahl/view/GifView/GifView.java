/*
 * Decodes a GIF into a Movie and redraws it about every 50 ms, picking the frame from the time
 * since the last parseReturn. parseReturn starts or stops playback, onDraw counts finished passes
 * and calls loopEnd, and loopEnd stops playback unless looping was asked for.
 */
package com.brilarix.jahl.view.GifView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF (a resource or bytes), fitted into the view and centred. It plays once, or over and over after
 * setLoopAnimation(). Decoding reports to parseReturn; the end of each pass reports to loopEnd.
 */
public class GifView extends View implements GifAction {

	/** Frame time used when a GIF gives no duration. */
	private static final int FRAME_DELAY = 100;

	private Movie mMovie;
	private boolean mLoop = false;
	private boolean mPlaying = false;
	private long mStart;
	private int mPass;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setMovie(Movie.decodeStream(getResources().openRawResource(resId)));
	}

	public void setGifImage(byte[] gif) {
		setMovie(Movie.decodeByteArray(gif, 0, gif.length));
	}

	private void setMovie(Movie movie) {
		mMovie = movie;
		requestLayout();
		// A null Movie means decoding failed; it reports RETURN_ERROR, which leaves playback off.
		parseReturn(mMovie == null ? RETURN_ERROR : RETURN_FINISH);
	}

	public void setLoopAnimation() {
		mLoop = true;
		// Restarts from the first frame when a single pass has already finished.
		if (mMovie != null && !mPlaying) {
			parseReturn(RETURN_FINISH);
		}
	}

	@Override
	public void parseReturn(int parseStatus) {
		// Any status but RETURN_FINISH stops playback; the clock and pass count restart either
		// way.
		mPlaying = parseStatus == RETURN_FINISH;
		mStart = SystemClock.uptimeMillis();
		mPass = 0;
		invalidate();
	}

	@Override
	public void loopEnd() {
		if (!mLoop) {
			mPlaying = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mMovie == null ? 0 : mMovie.width();
		int h = mMovie == null ? 0 : mMovie.height();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		// The FRAME_DELAY floor keeps a zero duration from dividing by zero below.
		int duration = Math.max(mMovie.duration(), FRAME_DELAY);
		if (mPlaying) {
			long elapsed = SystemClock.uptimeMillis() - mStart;
			// Example: duration 1000 and 2500 ms elapsed give pass 2 and frame time 500; if
			// loopEnd has just stopped playback, the movie is held at its last frame instead.
			int pass = (int) (elapsed / duration);
			if (pass > mPass) {
				mPass = pass;
				loopEnd();
			}
			mMovie.setTime(mPlaying ? (int) (elapsed % duration) : duration);
		}
		// Fits the movie inside the view keeping its shape: a 50x50 movie in a 200x100 view scales
		// by 2 and is shifted 50 px right to centre it.
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		if (mPlaying) {
			postInvalidateDelayed(FRAME_DELAY / 2);
		}
	}
}
