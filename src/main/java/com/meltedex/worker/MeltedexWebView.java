/*
 * Hosts a popup web page in a layout, seeding its cookies, loading it with JSON headers and
 * exposing two JavaScript bridges to the page. The constructor does all setup in order: cookies
 * are set for the popup URL, the WebView is added and given a client that sends store, social, app
 * and foreign-host links to native intents, and the page is loaded last, after the bridges are
 * attached. A load error swaps the WebView for a plain retry message. The MeltedexExposed bridge
 * lets the page share text, finish the host activity, show toasts and read and write stored
 * key-value pairs.
 */
package com.meltedex.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor") class MeltedexWebView extends LinearLayout {

    /**
     * Kept so removeSubview can build the retry view; each bridge object keeps its own copy of the
     * same context.
     */
    private Context context;
    private WebView mWebView; 
    
    @SuppressLint("SetJavaScriptEnabled")
    public MeltedexWebView(Context context, int width, int height, String popupUrl, String cookies, String applicationId) {
	super(context);

	CookieManager cookieManager = CookieManager.getInstance();
	
	// Cookies go into the shared CookieManager under the popup URL before loadUrl, so the first
	// page request already carries them.
	cookieManager.setCookie(popupUrl, cookies);

	this.context = context;

	mWebView = new WebView(context);

	// MATCH_PARENT in both directions makes the WebView fill this layout.
	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	mWebView.setLayoutParams(lp2);

	addView(mWebView);
	
	// Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL itself;
	// each branch sets ret to true once it has handed the link to an activity, and a URL that
	// matches no branch, such as a link on the popup's own host, stays in the WebView.
	mWebView.setWebViewClient(new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		boolean ret = false;

		// Every branch casts the view's context to Activity, so the WebView must be built with an
		// Activity context.
		if (uri.getScheme().equals("market")) {

		    try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			Activity a = (Activity) view.getContext();
			a.startActivity(i);
			ret = true;
		    } catch (android.content.ActivityNotFoundException anfe) {
			// no store app installed: open the store page in the web view instead
			uri = Uri.parse(url);
			view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?"
				+ uri.getQuery());
		    }

		} else if (uri.getScheme().equals("fb")) {
		    // The intent is pinned to the named package so only that app can take it; if it is
		    // missing, its store page opens instead.
		    try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			i.setPackage("com.facebook.katana");

			Activity a = (Activity) view.getContext();
			a.startActivity(i);
			ret = true;
		    } catch (android.content.ActivityNotFoundException anfe) {
			Activity a = (Activity) view.getContext();
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.facebook.katana")));
			ret=true;
		    }

		} else if ("twitter.com".equals(uri.getHost()) || "www.twitter.com".equals(uri.getHost())) {
		    // Only the bare and www hosts match, and with any scheme, so an https link to them
		    // goes to the pinned app rather than the page.
		    try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			i.setPackage("com.twitter.android");
			Activity a = (Activity) view.getContext();
			a.startActivity(i);
			ret=true;
		    } catch (android.content.ActivityNotFoundException anfe) {
			Activity a = (Activity) view.getContext();
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.twitter.android")));

			ret = true;
		    }
		} else if (uri.getScheme().equals("whatsapp")) {
		    try {
			// the query is a single "extra=value" pair passed on to the send intent
			String query = uri.getQuery();
			int findIndexOfEqual = query.indexOf("=");
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(query.substring(0, findIndexOfEqual),
				query.substring(findIndexOfEqual + 1, query.length()));
			sendIntent.setType("text/plain");
			sendIntent.setPackage("com.whatsapp");
			Activity a = (Activity) view.getContext();
			a.startActivity(sendIntent);
			ret = true;
		    } catch (android.content.ActivityNotFoundException anfe) {
			Activity a = (Activity) view.getContext();
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.whatsapp")));
			
			ret = true;
		    }
		} else if (uri.getScheme().equals("app")) {
		    // the query value is a package name: launch it, or open its store page if that fails
		    String appUrl=null; 
		    try {
			String query = uri.getQuery();
			int findIndexOfEqual = query.indexOf("=");
			appUrl = query.substring(findIndexOfEqual + 1, query.length());

			// An empty or blank value launches nothing and leaves ret false, so the WebView
			// handles the URL.
			if(appUrl!=null && appUrl.trim().length()!=0){
			    Activity a = (Activity) view.getContext();
				    
			    // getLaunchIntentForPackage returns null when the package has no launch intent;
			    // any exception from launching lands in the broad catch below, which opens the
			    // store page for appUrl.
			    Intent mLaunchIntent = a.getPackageManager()
				    .getLaunchIntentForPackage(appUrl);
			    a.startActivity(mLaunchIntent);
			    
			    ret = true;
			}

		    } catch (Exception anfe) {
			// appUrl is still null only when reading the query failed before it was set; then
			// nothing starts and ret stays false.
			if(appUrl!=null){
			Activity a = (Activity) view.getContext();
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=" +  appUrl)));
			ret = true;
			}
		    }
		} else if (uri.getHost() != null && !uri.getHost().equals(Uri.parse(popupUrl).getHost())) {
		    // pages of other hosts open outside the popup, away from its bridges
		    Activity a = (Activity) view.getContext();
		    a.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    ret = true;
		}

		return ret;

	    }

	    @Override
	    public void onLoadResource(WebView view, String url) {

		super.onLoadResource(view, url);
	    }

	    /**
	     * Notify the host application that an error occurred while loading a
	     * resource.
	     */
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description,
		    String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		removeSubview();
	    }

	    /**
	     * Notify the host application that a page has finished loading.
	     */
	    @Override
	    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	    }
	});

	

	// Focus is taken now and again on each press or release below, so key input goes to the page
	// even after focus moved elsewhere.
	mWebView.requestFocus(View.FOCUS_DOWN);

	mWebView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		    if (!v.hasFocus()) {
			v.requestFocus();
		    }
		    break;
		}
		// Returning false leaves the event unconsumed, so the WebView still scrolls and handles
		// taps as usual.
		return false;
	    }
	});

	// JavaScript must be on for the bridges to be callable from the page; the wide viewport lets
	// the page's viewport meta tag set its width.
	mWebView.getSettings().setJavaScriptEnabled(true);
	mWebView.getSettings().setUseWideViewPort(true);

	// Both bridges are added before loadUrl, so the page can reach them from its first script; on
	// MeltedexExposed only the methods marked @JavascriptInterface are callable.
	mWebView.addJavascriptInterface(new MeltedexExposed(context), "MeltedexExposed");
	mWebView.addJavascriptInterface(new WebInterface(context), "WebInterface");
	mWebView.loadUrl(popupUrl, formHeaders());
    }

    /**
     * These headers go only with the initial page request; links the page follows later are loaded
     * without them.
     */
    private Map<String, String> formHeaders() {
	Map<String, String> headers = new HashMap<String, String>();
	headers.put("Content-Type", "application/json");
	headers.put("Accept", "application/json");
	return headers;
    }

    /*
     * replaces the web view with a retry message after a load error
     */
    private void removeSubview() {
	// Runs on the UI thread from the WebViewClient callback; the WebView is removed rather than
	// hidden, so mWebView stays set but is out of the layout.
	removeView(mWebView);

	// A centered white container fills the space the WebView held and stacks its children
	// vertically.
	LinearLayout mainContainer = new LinearLayout(context);
	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	mainContainer.setLayoutParams(lp1);
	mainContainer.setGravity(Gravity.CENTER);
	mainContainer.setBackgroundColor(Color.WHITE);
	mainContainer.setOrientation(VERTICAL);
	addView(mainContainer);

	// text view showing the retry message
	TextView messageText = new TextView(context);

	mainContainer.addView(messageText);

	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	messageText.setLayoutParams(lp2);
	messageText.setGravity(Gravity.CENTER);
	messageText.setText("Apologies for any inconvenience.\nTry reloading this in a few moments."
		);
	messageText.setTextColor(Color.BLACK);
    }

    
    /**
     * Builds a chooser whose main entry is a message/rfc822 intent holding subject and text, then
     * adds one labeled per-app intent for each activity that accepts text/plain sends, each with
     * text shaped for that app; the link appears only in the per-app intents, and showShareOption
     * reorders its arguments to match this signature.
     */
    private void shareIntent(Context context, String subject, String text, String link) {
	Intent sendIntent = new Intent();
	sendIntent.setAction(Intent.ACTION_SEND);
	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	sendIntent.setType("message/rfc822");

	PackageManager packageManager = context.getPackageManager();
	Intent launchIntent = new Intent(Intent.ACTION_SEND);
	launchIntent.setType("text/plain");

	Intent shareIntent = Intent.createChooser(sendIntent, "Share Via");

	// An empty list leaves only the rfc822 targets in the chooser.
	List<ResolveInfo> resInfo = packageManager.queryIntentActivities(launchIntent, 0);
	List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
	for (int i = 0; i < resInfo.size(); i++) {
	    // Build a per-app send intent and wrap it in a LabeledIntent
	    ResolveInfo ri = resInfo.get(i);
	    String packageName = ri.activityInfo.packageName;
	    Intent intent = new Intent();
	    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
	    intent.setAction(Intent.ACTION_SEND);
	    intent.setType("text/plain");

	    // Packages are matched by substring and in this order; with subject "Hi", text "Beat me"
	    // and link L the default text is "Hi\nBeat me\nL", while the mail branch sets subject "Hi"
	    // and text "Beat me\nL".
	    if (packageName.contains("twitter")) {
		intent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + text + "\n" + link);
	    } else if (packageName.contains("facebook")) {
		// only the link is passed to Facebook
		intent.putExtra(Intent.EXTRA_TEXT, link);
	    } else if (packageName.contains("com.google.android.gm")) {
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + link);
	    } else {
		intent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + text + "\n" + link);
	    }

	    // The package name is the LabeledIntent's source package, from which the chooser loads the
	    // ri.icon resource next to the loaded label.
	    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(packageManager),
		    ri.icon));
	}

	// convert intentList to array
	LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
	// EXTRA_INITIAL_INTENTS places these entries in the chooser alongside the rfc822 targets.
	shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
	context.startActivity(shareIntent);

    }

    /**
     * The page calls these methods on a JavaScript bridge thread, not the UI thread; showToast
     * posts its work to the UI thread, the others act directly, and playNow and showToast cast the
     * context to MeltedexActivity.
     */
    private class MeltedexExposed {
	private Context context; 

	MeltedexExposed(Context context) {
	    this.context = context; 
	}

	@JavascriptInterface
	public void showShareOption(String text, String subject, String link) {
	    shareIntent(context, subject, text, link);
	}

	@JavascriptInterface
	public void playNow() {
	    ((MeltedexActivity)context).finish();
	}

	/**
	 * flag is passed as the Toast duration, where 0 is LENGTH_SHORT and 1 is LENGTH_LONG.
	 */
	@JavascriptInterface
	public void showToast(final String toast,final int flag) {
	    ((MeltedexActivity) context).runOnUiThread(new Runnable() {
		
		@Override
		public void run() {
		    Toast.makeText(MeltedexExposed.this.context, toast, flag).show();
		    
		}
	    });
	}
	
	@JavascriptInterface
	public void saveOnDisk(String key,String value){
	    // Values are stored through PrefsStore under the page's own key; getFromDisk returns
	    // whatever PrefsStore.get gives for that key.
	    PrefsStore.save(this.context, key, value);
	    
	}
	@JavascriptInterface
	public String getFromDisk(String key){
	    return PrefsStore.get(this.context, key);
	}
	
	@JavascriptInterface
	public void shareOnWhatsapp(String text){
	    // Unlike the whatsapp URL branch, a missing app is only logged here, with no store
	    // fallback.
	    try{
		    Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT,text);
		    sendIntent.setType("text/plain");
		    sendIntent.setPackage("com.whatsapp");
		    context.startActivity(sendIntent);
	    }catch(Exception e){
		e.printStackTrace();
	    }
	}


    }
  
}
