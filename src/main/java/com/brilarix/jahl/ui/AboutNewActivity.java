/*
 * Shows a web about page inside the activity, lets the back key walk back through the page history
 * first, and reports resume and pause to analytics.
 */
package com.brilarix.jahl.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilarix.jahl.JApi;
import com.brilarix.jahl.R;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("SetJavaScriptEnabled")
public class AboutNewActivity extends BaseActivity {

	private static final String TAG = AboutNewActivity.class.getSimpleName();
	
	private WebView webViewAbout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_about_new);
		Log.d(TAG, "onCreate");
		webViewAbout = (WebView)findViewById(R.id.webView_about);
		// The address is passed through JApi.local before loading; the page itself comes from the
		// server.
		String url = JApi.local("http://server1.app.example/AppServer/web/about/about.html");
		
		WebSettings webSettings = webViewAbout.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("utf-8");
		webViewAbout.setVerticalScrollBarEnabled(false);  // 不出现滚动条。
		webViewAbout.setHorizontalScrollBarEnabled(false);
		// Setting a plain WebViewClient keeps link navigation inside this WebView, which is what
		// lets the back key logic below find history.
		webViewAbout.setWebViewClient(new WebViewClient());
		webViewAbout.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the activity only once the WebView has no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webViewAbout.canGoBack()) {  
			webViewAbout.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with onPause so analytics sees each visible session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		MobclickAgent.onPause(this);
	}
}
