/*
 * Shows an ad page in a WebView, requested with query parameters built from stored settings such
 * as the language and the last destination, company and flight type the user clicked. Tracking is
 * started in onStart and stopped in onStop. The back key first walks back through the page's own
 * history before leaving the activity.
 */
package com.rennobex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class LoadFlightAd extends Activity {

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.flight_ad_view);

	try {
	    GlobalProp gp = new GlobalProp();
	    String adUrl = gp.getParam(getApplicationContext(), "P_FLIGHT_AD_URL");
	    String town = gp.getParam(getApplicationContext(), "LAST_DESTINATION_CLICK");
	    String company = gp.getParam(getApplicationContext(), "LAST_FLIGHT_TYPE_COMPANY");
	    String flightType = gp.getParam(getApplicationContext(), "LAST_FLIGHT_TYPE_CLICK");
	    String tabType = gp.getParam(getApplicationContext(), "LAST_FLIGHT_TYPE_TAB_CLICK");
	    String lang = gp.getParam(getApplicationContext(), "P_LANG");
	    String appcode = GlobalParameters.APP_CODE;
	    String appversion = GlobalParameters.APP_VERSION;
	    // Width and height stay 0 when the display size can't be read, and the request is still
	    // sent.
	    int width =0;
	    int height =0;
	    Display display = getWindowManager().getDefaultDisplay();
	    
    		try {
    		 width = display.getWidth();
    	    	 height =  display.getHeight();
	    	}
	    	catch (Exception e) {
	    	e.printStackTrace();
	    	} 
	    
	    	  // Each stored value is URL-encoded, and flighttype falls back to the last tab type
	    	  // when no flight type was stored.
	    	  String url =adUrl + "?appcode="+URLEncoder.encode(appcode, "UTF-8") + "&appversion="+URLEncoder.encode(appversion, "UTF-8") + 
	    		  		"&lang="+URLEncoder.encode(lang, "UTF-8") + "&width="+width + "&height="+height  + 
	    		  			"&flighttype="+URLEncoder.encode(flightType.equals("") ? tabType : flightType, "UTF-8") + 
	    		  				"&flightown="+URLEncoder.encode(town, "UTF-8") + 
	    		  					"&flighcompany="+URLEncoder.encode(company, "UTF-8");
		
		WebView myWebView = (WebView) findViewById(R.id.ad_webview);
	    WebSettings webSettings = myWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
		myWebView.loadUrl(url);
	    

	} catch (Exception e) {
	    // Any failure, such as an encoding error, is reported through MyEasyTracker.sendEvent
	    // instead of ending the activity.
	    new MyEasyTracker().sendEvent("ui_error_ad_url", "LoadFlightAd.onCreate exception: " + e, "");
	}	

	return;

   }
   @Override
   public void onBackPressed() {
	// go back inside the web view when it has history, otherwise leave the activity
	WebView webView = (WebView) findViewById(R.id.ad_webview);
	if (webView.getVisibility() == View.VISIBLE) {
	    if(webView.canGoBack()) {
		webView.goBack();
	        return;
	    }
	}
	super.onBackPressed();
    }
}
