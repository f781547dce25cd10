/*
 * Shows MeltedexWebView centred over a translucent dark backdrop. Its size is a percentage of the
 * display, and its URL, cookies and application id come from the launching intent. Back closes it,
 * and the cookie sync manager is flushed when it is destroyed.
 */
package com.meltedex.worker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

/**
 * This class create web window.
 * 
 */
public class MeltedexActivity extends Activity {
	
	private CookieSyncManager cookieSyncManager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		cookieSyncManager = CookieSyncManager.createInstance(this);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Each extra is a percentage and defaults to 90 when missing. For example, 1080 px wide at
		// 80 gives (int)(1080 * 80 / 100f) = 864.
		int width = (int) (metrics.widthPixels * getIntent().getIntExtra(
				Config.EXTRA_POPUP_WIDTH, 90) / 100f);
		int height = (int) (metrics.heightPixels * getIntent().getIntExtra(
				Config.EXTRA_POPUP_HEIGHT, 90) / 100f);

		try {
			String cookies=getIntent().getStringExtra(Config.EXTRA_COOKIES);
			String applicationId = getIntent().getStringExtra(Config.EXTRA_APPLICATION_ID);
			String webviewUrl = getIntent().getStringExtra(Config.EXTRA_WEB_VIEW_URL);
			// end the activity if no url, cookies or application id were passed
			if ((width > 0 && height > 0) && webviewUrl == null && cookies ==null && applicationId == null) {
				finish();
				return;
			}
			
			MeltedexWebView webView = new MeltedexWebView(this, width, height, webviewUrl, cookies, applicationId);
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, height);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			webView.setLayoutParams(layoutParams);
			layout.addView(webView);
			layout.setBackgroundColor(Color.parseColor("#99000000"));
			webView.setBackgroundColor(Color.WHITE);
			setContentView(layout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// The key event still reaches super after finish.
		return super.onKeyDown(keyCode, event);
	}
	
	  @Override
	  protected void onDestroy() 
      {
	      if (cookieSyncManager!=null) 
	      {        
	         // Flushes cookies to storage before the activity goes away.
	         cookieSyncManager.sync();
	      }
	      super.onDestroy();
	  }
	}
