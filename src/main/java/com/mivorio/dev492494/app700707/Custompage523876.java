/*
 * Shows one configured web page in a WebView and sends link clicks, downloads and geolocation
 * prompts either to that WebView or to other apps. onCreate sets up the WebView, attaches
 * PageViewClient and ChromeClient, then picks the start page from an intent extra, saved state or
 * a string resource. PageViewClient sets the shared loading flag, which onCreateOptionsMenu reads
 * so the refresh animation still starts when the menu is built after a load has begun. A
 * geolocation prompt that needs the location permission waits in geoCallback and geoOrigin until
 * the dialog or onRequestPermissionsResult (request code 1) answers it.
 */
package com.mivorio.dev492494.app700707;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage523876 extends MivorioActivity
{
	/**
	 * -1 means not looked up yet; onCreate asks NavigationHelper only while the field still holds
	 * -1.
	 */
	int              navigationId = -1;
	private int      pendingRequestCode;
	
	/**
	 * When true, links that no scheme branch in shouldOverrideUrlLoading claims leave the app
	 * through LinkHandler.openUrl, unless they are asset URLs.
	 */
	private boolean  externalLinks     = true;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so the menu can tell whether a load
	 * is under way when it is created.
	 */
	private boolean  loading           = false;
	
	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is denied at
	 * once.
	 */
	private boolean  geolocationEnabled= false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean  zoomEnabled       = true;
	
	/**
	 * Holds a prompt that is waiting for the permission request; onRequestPermissionsResult
	 * answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	WebView   webView;
	
	MenuItem  refreshItem;
	
	public Custompage523876()
    {
		pendingRequestCode = -1;
    }
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
    	{
	    	try 
	    	{
	    		// Only public methods with no parameters are found, so a name that exists only
	    		// with arguments counts as missing and is skipped quietly.
	    		Method method = WebView.class.getMethod(methodName);
	    		method.invoke(webView);
	    	}
	    	catch (NoSuchMethodException e)
	    	{
	    		
	    	}
	    	catch (IllegalAccessException e)
	    	{
	    		
	    	}
	    	catch (InvocationTargetException e)
	    	{
	    		
	    	}
    	}
	}
		 
	@Override
    protected boolean isParentReachable()
    {
   	    return parentChecker.isReachable(this, "material");
    }
	    
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		// Parent screen class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private final class PageViewClient extends WebViewClient
	{
		/**
		 * Last URL this client sent to another app or loaded itself; in the in-app branch an
		 * about:blank request reloads it.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource (WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing the flag first means a menu created after this point does not start the
			// animation again.
			loading = false;
			if (refreshItem != null)
	        {
	            android.support.v4.view.MenuItemCompat.a(refreshItem);
	        }
        
			// Writes the cookies the page set to storage so they persist between sessions.
			CookieSyncManager.getInstance().sync();
		}
        
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Set before the animation call so onCreateOptionsMenu can start it later if the menu
			// item does not exist yet.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
			
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	    {
	        return super.shouldInterceptRequest(view, url);
	    }
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// For a null or empty url both uri and scheme stay null, so every scheme branch below
			// is skipped.
			Uri uri = null;
			if (url != null && !url.equals(""))
			{
				uri = Uri.parse(url);
			}
			
			String scheme = null;
			if (uri != null)
			{
				scheme = uri.getScheme();
			}
			
			// LinkHandler gets the first chance; if it recognises the URL but handleUrl returns
			// false, the scheme checks still run.
			if (url != null && !url.equals("") && LinkHandler.isHandledUrl(url) && LinkHandler.handleUrl(Custompage523876.this, url))
			{
				return true;
			}
			else if (scheme != null && scheme.equals("tel"))
        	{
                // ACTION_DIAL only fills in the number in the dialer. If no dialer exists a toast
                // is shown, and true is still returned so the WebView never tries to load the tel
                // URL.
                try 
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    
                    lastUrl = url;
                    return true;
                } 
                catch (Exception ex) 
                {
                	Toast.makeText (getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                	return true;
                }
        	}
			else if (scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")))
        	{
        		// These schemes go to whatever app views them; if starting the activity throws,
        		// the URL is loaded in the WebView instead.
        		try
        		{
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	        startActivity(intent);
        	        
        	        lastUrl = url;
        	        return true;
        		}
        		catch (Exception ex)
        		{
        			view.loadUrl(url);
        			lastUrl = url;
        			return true;
        		}
        	}
			else if (scheme != null && scheme.equals("vnd.youtube"))
        	{
        		// Same fallback as the schemes above: the WebView loads the URL when no app takes
        		// it.
        		try
        		{
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	        startActivity(intent);
        	        
        	        lastUrl = url;
        	        return true;
        		}
        		catch (Exception ex)
        		{
        			view.loadUrl(url);
        			lastUrl = url;
        			return true;
        		}
        	}
			else if (externalLinks)
			{
				try 
				{
					if (!URLUtil.isAssetUrl(url))
		        	{
		                try 
		                {
							LinkHandler.openUrl(view.getContext(), url);
							
		                	lastUrl = url;
		                    return true;
		                } 
		                catch (ActivityNotFoundException e) 
		                {
		                	// Failed to open the link - load it in the web view
		                	view.loadUrl(url);
		                	
		                	lastUrl = url;
		                    return true;
		                }
		        	}
		        	else
		        	{
		        		view.loadUrl(url);
		        		
		        		lastUrl = url;
		        		return true;
		        	}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
        			lastUrl = url;
        			return true;
				}
			}
			else
			{
				// The webkit asset folder URL returns false so the WebView loads it itself;
				// about:blank reloads lastUrl instead of showing a blank page.
				if (!url.equals("file:///android_asset/webkit/"))
				{
					if (!url.equals("about:blank"))
					{
						view.loadUrl(url);
						
						lastUrl = url;
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					return true;
				}
				return false;
			}
	    }
	}
	
	private final class ChromeClient extends WebChromeClient
	{
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
        	// Grants twice the size the page estimates, so a 5 MB estimate yields a 10 MB quota.
        	quotaUpdater.updateQuota (estimatedSize * 2);
		}
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
        	// The third argument to invoke is false on every path, so the answer is never
        	// remembered and each later prompt comes back here.
        	if (geolocationEnabled) 
        	{
                // Check for the location permission, and possibly ask for it.
                String perm = android.Manifest.permission.ACCESS_FINE_LOCATION;

                // Without the fine location permission the prompt must wait for the user's choice
                // before the page is answered.
                if (android.support.v4.content.ContextCompat.checkSelfPermission (Custompage523876.this, perm) != PackageManager.PERMISSION_GRANTED) 
                {
                    // save the details about this permission request so it can be answered in the callback
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When Android advises showing a rationale, a dialog explains the request
                    // first; otherwise the system request is sent at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage523876.this, perm)) 
                    {
                        String dialogText = getString(R.string.location_permission_request);

                        // Setup a dialog to prompt the user...
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button) 
                            {
                                // Negative and cancel deny the page; positive sends the system
                                // request with code 1, which onRequestPermissionsResult answers
                                // from the saved callback.
                                switch (button) 
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // create a new perm request w/ an id and send it off
                                        ActivityCompat.requestPermissions(Custompage523876.this,
                                                new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION },
                                                1);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
								                                                {
								                                                    @Override
								                                                    public void onCancel(DialogInterface dialog) 
								                                                    {
								                                                        geoCallback.invoke(geoOrigin, false, false);
								                                                    }
								                                                };

                        // show a dialog with an explanation of why we need the permission
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage523876.this)
                                .b(dialogText)
                                .a(onClickListener)
    							.b(onClickListener)
    							.a(cancelListener);
                        

                        builder.b().show();
                    } 
                    else 
                    {
                        // create a new perm request w/ an id and send it off
                        ActivityCompat.requestPermissions(Custompage523876.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } 
                else 
                {
                    // necessary permissions have already been granted, just tell the browser
                    // of this fact...
                    callback.invoke(origin, true, false);
                }
            } 
        	else 
            {
                callback.invoke(origin, false, false);
            }
        }
	}
	
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (navigationId == -1)
		{
			navigationId = NavigationHelper.getNavigationId(this);
		}
		
		setToolbarTitle (R.string.Custompage523876_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in the page callbacks, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);
		
		// Assigned only here; onKeyDown and onSaveInstanceState use webView without a null check,
		// so they rely on onCreate having run.
		webView = (WebView)findViewById (R.id.webView1);
		webView.setWebChromeClient(new ChromeClient ());
        if (geolocationEnabled)
        {
        	webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new PageViewClient ());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go to the app's own databases folder, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content is allowed in compatibility mode and this WebView
        // accepts third-party cookies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) 
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom can work while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to an app that views the URL with its MIME type; if none exists,
		// LinkHandler opens the URL.
		webView.setDownloadListener(new DownloadListener() 
		{
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) 
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                
                try
                {
                	startActivity(i);	
                }
                catch (ActivityNotFoundException e)
				{
                	// No app handles the download - open the URL instead
					LinkHandler.openUrl(webView.getContext(), url);
				}
            }
		});
		// Start page order: a nonempty navigation extra wins, then saved state, then the default
		// URL resource; saved state is ignored whenever the extra is present.
		Intent passedIntent = getIntent();
		String navPage = "";
		
		if (passedIntent != null)
		{
			navPage = passedIntent.getStringExtra("com.mivorio.dev492494.app700707.NAVIGATION_PAGE");
		}
		
		if (navPage == null || navPage.equals(""))
		{
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				String link = getString (R.string.Custompage523876_webview_content);
				webView.loadUrl(link);
			}
		}
		else
		{
			if (isInsideAssetFolder(navPage))
			{
				String link = "file:///android_asset/Custompage523876" + navPage;
				webView.loadUrl(link);
			}
			else
			{
				String link = getString (R.string.Custompage523876_webview_content);
				webView.loadUrl(link);
			}
		}
		
		// The banner goes in the content ad slot of the layout.
		LinearLayout bannerAdLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
		AppInitializer.showBannerAd(this, bannerAdLayout, AdConfig.AdPosition.CONTENT);
	}
	
	// Returns false if the page path would step out of the page's asset folder
	private static boolean isInsideAssetFolder(String page)
	{
		// Percent escapes are decoded first so an encoded .. is caught: /a/%2e%2e/b becomes
		// /a/../b and returns false, while /a/..b keeps the segment ..b and returns true.
		String path = Uri.decode(page).replace('\\', '/');
		for (String segment : path.split("/"))
		{
			if (segment.equals(".."))
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept for the animation calls; if a page is already loading, the animation
		// starts now instead of waiting for the next onPageStarted.
		refreshItem = menu.findItem(R.id.refresh);
        
        if (loading)
		{
			startRefreshAnimation();
		}
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Sets an actionview to refresh mode.
	 */
	protected final void startRefreshAnimation()
	{
	    // Does nothing until onCreateOptionsMenu has stored the item.
	    if (refreshItem != null)
	    {
	        android.support.v4.view.MenuItemCompat.b(refreshItem);
	    }
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The WebView pause call and stopping cookie sync both run after the activity's own pause;
		// onResume reverses them.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		    case R.id.refresh:
		    
		        if (webView != null)
		        {
		           // A reload passes through onPageStarted again, so the refresh animation
		           // restarts on its own.
		           webView.reload ();
		        }
		        return true;
		    default:
				return super.onOptionsItemSelected(item);
		    
		}
		
    }
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		// Fixed type label reported to analytics; the title comes from the title resource.
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Custompage523876_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    // The WebView state goes beside the screen's own; onCreate restores it when no navigation
	    // page is passed.
	    super.onSaveInstanceState(outState);
	    webView.saveState(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    switch (requestCode)
	    {
            // Code 1 matches both requestPermissions calls in ChromeClient.
            case 1:
                if (geoCallback != null && geoOrigin != null) 
                {
                    // A grant is read only from the first entry, since the request asks for one
                    // permission, and an empty result array counts as denied.
                    boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    // Clearing the pending prompt keeps a later result from answering the same
                    // callback twice.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling

            default:
	    	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	    break;
	    }
	}
}
