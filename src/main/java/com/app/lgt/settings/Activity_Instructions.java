/*
 * Shows a page in a WebView built in code, with no layout file, loading the address taken from the
 * launching intent's "page" extra.
 */
package com.app.lgt.settings;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lib.logger.Logger;

/**
 * Shows the page that the "page" extra names (a file:///android_asset/ address).
 */
public class Activity_Instructions extends AppCompatActivity {

	private static final String Tag="Activity_Instructions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView=new WebView(this);
		setContentView(webView);

		// An intent without this extra gives null here, and that null is still logged and loaded.
		String page=getIntent().getStringExtra("page");
		Logger.i(Tag,"page = "+page,false);
		webView.loadUrl(page);
	}
}
