/*
 * Lays out a BorderScrollView by hand, 300 px tall around content 1000 px tall, and checks that
 * onBottom fires only once the scroll reaches the end of the content.
 */
package com.brilarix.jahl.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MyInfoActivity loads its next page when the scroll view reports its bottom. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BorderScrollViewTest {

	/**
	 * A field, because the anonymous listener increments it.
	 */
	private int bottoms;

	@Test
	public void scrollingToTheEndOfTheContentCallsOnBottom() {
		Context context = RuntimeEnvironment.getApplication();
		BorderScrollView scroll = new BorderScrollView(context);
		View content = new View(context);
		content.setMinimumHeight(1000);
		scroll.addView(content);
		// Measuring and laying out by hand gives real heights, so the largest scroll offset is
		// 1000 - 300 = 700.
		scroll.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 100, 300);
		scroll.setOnBorderListener(new BorderScrollView.OnBorderListener() {
			public void onTop() {
			}

			public void onBottom() {
				bottoms++;
			}
		});

		// At 400 the visible bottom edge sits at 700, short of 1000, so nothing fires. At 700 it
		// meets 1000 and onBottom runs once.
		scroll.scrollTo(0, 400);
		assertEquals(0, bottoms);
		scroll.scrollTo(0, 700);
		assertEquals(1, bottoms);
	}
}
