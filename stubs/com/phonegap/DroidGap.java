/*
 * Only init, setIntegerProperty and loadUrl exist, and loadUrl passes the address straight to
 * appView.
 */
package com.phonegap;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Stand-in for PhoneGap's DroidGap, which no package registry serves: an Activity that shows
 * one WebView, appView, filling a vertical LinearLayout. Only the members the app calls.
 */
public class DroidGap extends Activity {
	public WebView appView;

	/**
	 * Makes the web view and shows it.
	 */
	public void init() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		appView = new WebView(this);
		appView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0F));
		root.addView(appView);
		setContentView(root);
	}

	/**
	 * Stores a setting, such as loadUrlTimeoutValue, in the activity's intent.
	 */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}
}
