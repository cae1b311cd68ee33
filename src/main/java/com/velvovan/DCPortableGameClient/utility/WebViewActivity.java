/*
 * Shows a web page or supplied HTML in a WebView with back, forward, refresh and close controls.
 * Each control is found by resource name and is skipped when the layout lacks it. The launching
 * intent supplies HTML under EXTRA_HTML_TEXT, a URL under ACTION_WEB_SEARCH, and a flag for
 * special-URL handling. Link loads pass through handleSpecialURL, which hands mailto and market
 * links to other apps instead of the WebView. The page-finished callback keeps the navigation
 * buttons and progress bar in step with the WebView's history.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.List;

public class WebViewActivity extends Activity{
	
	private WebView mwebview;
	private Button mbackBtn;
	private Button mforwardBtn;
	private Button mrefreshBtn;
	private Button mdoneBtn;
	private ProgressBar mprogressBar;
	/**
	 * Gates handleSpecialURL in shouldOverrideUrlLoading. It is set from the intent and then reset
	 * to true after every finished page, so a false value holds only until the first page
	 * finishes.
	 */
	private boolean mEnableAutoURLDetection = true;
	
	/**
	 * Returns true when it has taken over the URL, so the WebView must not load it. The text after
	 * mailto: becomes the single EXTRA_EMAIL recipient. A market link counts as handled even when
	 * no installed app can open it, in which case nothing starts.
	 */
	public boolean handleSpecialURL(String url) {
		if ( url.startsWith("mailto:")){
			String mail = url.replaceFirst("mailto:", "" );
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.setType("text/plain");
			email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
			startActivity(Intent.createChooser(email, "Send Email"));
			return true;
		}

		if (url.startsWith("market://")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			PackageManager packageManager = getPackageManager();
			// Checking for a handler first avoids startActivity throwing ActivityNotFoundException
			// when no app can open the link.
			List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);

			if (activities.size() > 0) {
				startActivity(i);
			}

			return true;
		}
		
		return false;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( getResources().getIdentifier("webview", "layout", getPackageName()) );
		
		// ********************Main WebView Class ***********************
		
		mwebview = (WebView) findViewById(getResources().getIdentifier("myWebView", "id", getPackageName()));
		
		if( mwebview == null )
			return;
		
		WebSettings ws = mwebview.getSettings();
		ws.setJavaScriptEnabled(true);
		mwebview.getSettings().setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		mwebview.getSettings().setUseWideViewPort(true); 
		mwebview.getSettings().setLoadWithOverviewMode(true); 
		mwebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL, and special URLs are
				// intercepted only while detection is enabled.
				return mEnableAutoURLDetection && handleSpecialURL(url);
			}
			
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				if( mprogressBar != null )
					mprogressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if( mprogressBar != null )
					mprogressBar.setVisibility(View.INVISIBLE);
				
				if( mbackBtn != null )
					mbackBtn.setEnabled( mwebview.canGoBack() );
				
				if( mforwardBtn != null )
					mforwardBtn.setEnabled( mwebview.canGoForward() );
				
				// Re-enables special-URL handling after each page.
				mEnableAutoURLDetection = true;
				
			}
		});
		
		mprogressBar = (ProgressBar) findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));
		if( mprogressBar != null ){
			mprogressBar.setIndeterminate(true);
			mprogressBar.setVisibility(View.INVISIBLE);
		}
		
		// ********************Back Button Class ***********************
		
		mbackBtn = (Button) findViewById(getResources().getIdentifier("backBtn", "id", getPackageName()));
		if( mbackBtn != null ){
			// The button starts disabled, and onPageFinished enables it once there is history to
			// go back to.
			mbackBtn.setEnabled(false);
			mbackBtn.setText(" < ");
			mbackBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if( mwebview.canGoBack() )
						mwebview.goBack();
				}
			});
		}
		
		// ********************Forward Button Class ***********************
		
		mforwardBtn = (Button) findViewById(getResources().getIdentifier("forwardBtn", "id", getPackageName()));
		if( mforwardBtn != null ){
			mforwardBtn.setEnabled(false);
			mforwardBtn.setText(" > ");
			mforwardBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if( mwebview.canGoForward() )
						mwebview.goForward();
				}
			});
		}
		
		// ********************Refresh Button Class ***********************
		
		mrefreshBtn = (Button) findViewById(getResources().getIdentifier("refreshBtn", "id", getPackageName()));
		if( mrefreshBtn != null ){
			mrefreshBtn.setText(" "+(char) 8635 + " ");
			mrefreshBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					mwebview.reload();
				}
			});
		}
		
		
		// ********************Close Button Class ***********************
		mdoneBtn = (Button) findViewById(getResources().getIdentifier("doneBtn", "id", getPackageName()));
		if( mdoneBtn != null ){
			mdoneBtn.setText(" X ");
			mdoneBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					WebViewActivity.this.finish();
				}
			});

		}
		
		//*********************Get Data from Java layer**********************
		Bundle extras = getIntent().getExtras();
		if( extras != null ){
			
			// HTML and URL may both be given, in which case the URL load follows the HTML load. A
			// special URL here is handed off and the activity closes. about:blank is loaded only
			// when neither is present.
			String htmlText = extras.getString(Intent.EXTRA_HTML_TEXT);
			if( htmlText != null )
				mwebview.loadData(htmlText, "text/html", "UTF-8");
			
			String urlstr = extras.getString(Intent.ACTION_WEB_SEARCH);
			if( urlstr != null ){
				if( handleSpecialURL(urlstr) )
					this.finish();
				else
					mwebview.loadUrl(urlstr);
			}
			else if( htmlText == null )
				mwebview.loadUrl("about:blank" );
			
			// getBoolean returns false when the extra is missing, so an intent without it disables
			// detection until the first page finishes.
			mEnableAutoURLDetection = extras.getBoolean("enable_auto_url_detection");
		}
		//***************************************************************
	}
	
	//******************************Back Pressed***************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mwebview.canGoBack()) {
        	mwebview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //*******************************************************************************
    
    //***********************handle orientation change*********************************
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
            super.onSaveInstanceState(outState);  
            // Saving the WebView history with the activity state lets onRestoreInstanceState bring
            // back the page stack after rotation.
            mwebview.saveState(outState);
    }  
     
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if( mwebview != null ) 
    		mwebview.restoreState(savedInstanceState);
    }
    //**********************************************************************************
}
