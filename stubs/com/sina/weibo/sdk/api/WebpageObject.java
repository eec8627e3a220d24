// Stand-in for the Weibo SDK's WebpageObject: a web page to share on Weibo. The stand-in share
// sends nothing anywhere, so the thumbnail is not kept.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;

	public void setThumbImage(Bitmap bitmap) {
	}
}
