/*
 * JavaScript bridge for the tournament web view, letting the page end the session or report an
 * error.
 */
package com.meltedex.worker;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class WebInterface {
    
    private Context context;

    public WebInterface(Context context) {
        this.context = context;
    }  
    
    /**
     * Called from page script; the context must be a MeltedexActivity or the cast throws. The
     * activity is finished and the session reset first, then the toast is posted to the UI thread
     * because bridge calls arrive on another thread.
     */
    @JavascriptInterface
    public void reloadSession(final String message) {
    	System.out.println("reloadSession");
    	((MeltedexActivity)context).finish();
    	Meltedex.handleSessionExpired();
    	((MeltedexActivity)context).runOnUiThread(new Runnable() {
    	    public void run() {
    	    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    	    }
    	});
    }

    /**
     * Only prints the code and description; nothing else reacts to the error.
     */
    @JavascriptInterface
    public void error(int code, String description) {
    	System.out.println(code + " - " + description);
    }
}
