package com.priletro.appnotch.app40_viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

import com.cloudbase.CBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Hosts the web content shell. The Handler.Callback handles the page load timeout, and the touch
 * callback shows the audio controls.
 */
public class WebShellActivity extends FragmentActivity implements Handler.Callback, WebViewShell.WebViewTouchHandler {
	public static final String LOGTAG = "WebShell";
	
	// Dialog Identifiers
	static private final int DLG_UPDATE = 0;
	
	// Handler messages
	static private final int MSG_TIMEOUT = 0;
	
	// Activity result types
	static private final int ACT_SETTINGS = 0;
	
	public WebViewShell webview;
	CacheFetchTask cacheTask;
	protected FileExtensions fileExtensions;
	String curPath = null;
	CompatBase compat = Utils.getCompat();
	private CBHelper cbhelper = null;
	private LocalAudioPlayer localAudio = null;
	private Object popupMenuHandler = null;
	private Handler handler; 
	
	/**
	 * 5 × 60 × 1000 = 300000 ms between automatic update checks, measured with elapsedRealtime.
	 */
	static public long UPDATE_CHECK_LOCKOUT = 5 * 60 * 1000; // 5 minutes
	public long lastUpdateCheck;
	/**
	 * 15000 ms before a page still behind the splash is given up on.
	 */
	public static final int TIMEOUT = 15000; // 15 seconds
	protected String loadingUrl = null;
	
	/** True when updating (don't load pages during this time) */
	protected boolean updating = false;
	
	/** True while application is showing the splash screen */
	protected boolean showingSplash;
	private PageInfo pageInfo = null;
	String startUrl = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // This keeps the status bar visible.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    
	    File logFile = new File(getCacheDir(), "app_log.txt");
	    Logger.init(logFile);
	    
	    SharedPreferences data = Utils.getSettingsPrefs(this);
	    
        // Setup CloudBase if AppCode was set in strings, otherwise skip this
        if (getString(R.string.CBAppCode).trim().length() > 0) {
        	cbhelper = new CBHelper(getString(R.string.CBAppCode), getString(R.string.CBAppUniq), this);
        	// Locale.US keeps the lowercase mapping independent of the device language.
        	String md5pass = getString(R.string.CBAppPass).toLowerCase(Locale.US);
        	cbhelper.setPassword(md5pass); // Supply the MD5 of the password
        	// Send device push ID to cloudbase
        	if (getString(R.string.GCMSenderID).trim().length() > 0) {
	        	String regId = GCMHelper.getRegistrationId(this);
	            if (regId.length() == 0) {
            		GCMHelper.registerBackground(this, cbhelper);
	            }
        	}
        }
	    
		// Log initial startup message
		try {
		    String aid = data.getString("aid", getString(R.string.appID));
		    String log = String.format(Locale.US, "v%s - '%s' appID:%s WebShellVersion:%s (onCreate)", 
		    		Utils.appVersion(this), getString(R.string.app_name), aid, 
		    		getString(R.string.WebShellVersion));
	    	Logger.v(LOGTAG, log);
		} catch (Exception e) {
			Logger.e(LOGTAG, "Exception making initial log line: " + e.getMessage(), e);
		}

        setContentView(R.layout.main);
        // If the parser cannot be created, both helpers are null and the code that uses them
        // checks for null first.
        try {
        	pageInfo = new PageInfo();
			fileExtensions = new FileExtensions();
		} catch (ParserConfigurationException e) {
			Logger.e(LOGTAG, "Exception in initializing XML parser");
			pageInfo = null;
			fileExtensions = null;
		}
		// For onStart - and immediately; after the parsers exist, since the task loads the file types
	    cacheTask = new CacheFetchTask(this);
	    cacheTask.execute();

        webview = (WebViewShell) findViewById(R.id.webview);
        compat.setUpWebview(webview);
        webview.setTouchHandler(this);
        webview.setWebViewClient(new WebHandler());
        webview.setWebChromeClient(new ChromeClient());
            
        // The handler runs on the UI thread and is used for the page load timeout
        handler = new Handler(this);
        
        File root = this.getDir("cache",  Activity.MODE_PRIVATE);
        // The indexPage setting overrides the built-in start resource, relative to the cache
        // folder.
        File startFile = new File(root, data.getString("indexPage", getString(R.string.appStartResource)));
	        
		// Prepare the splash screen shown while content loads
		setupSplash();
        // Set after setupSplash so that the first showSplash(false) sees a change and actually
        // hides the splash.
        showingSplash = true;
        
        // Grab the start URL
        startUrl = startFile.toURI().toString();
        showMenuButton();
        
        // flag indicates that application is being newly startup not restored (which means we already have an update
        // procedure going on)
        if (savedInstanceState == null) {
        	// get() blocks, so the wait runs in the background and onPostExecute returns to the UI
        	// thread once the fetch is done. This is skipped on a restore, where
        	// onRestoreInstanceState brings back the WebView history instead of loading startUrl.
        	AsyncTask<Void,Void,Void> initCache = new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						cacheTask.get();
					} catch (InterruptedException e) {
						Logger.e(LOGTAG, "Error in initial cache task", e);
					} catch (ExecutionException e) {
						Logger.e(LOGTAG, "Error in initial cache task", e);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void param) {
					// This local shadows the activity's updating field. It only decides whether
					// the start page is loaded below; doUpdate sets the field itself.
					boolean updating = false;
					SharedPreferences data = Utils.getSettingsPrefs(WebShellActivity.this);
					if (cacheTask.updateReady() || cacheTask.infoUpdateReady()) {
						if (netAvailable()) {
							if (data.getBoolean("updateStart", false)) {
				        		Logger.v(LOGTAG, "updating on start");
								doUpdate();
								updating = true;
							} else {
								// Prompt user to update
								showDialog(DLG_UPDATE);
							}
						}
					}
					// With no update ready, no network, or a prompt shown, the start page loads
					// now. With an update on start, loading waits for the update.
					if (!updating) {
						loadUrl(startUrl);
					}
				}
			 };
			 initCache.execute();
        }
    }
	
    /**
     *  Called when the activity becomes visible; checks for updates
     */
    @Override
    protected void onStart() {
    	super.onStart();

        // Perform auto update check if enough time has passed since last check
        if ((SystemClock.elapsedRealtime() - lastUpdateCheck) > UPDATE_CHECK_LOCKOUT) {  
            if (netAvailable()) {
            	// This replaces the task started in onCreate. The initial check reads the
            	// cacheTask field only when its background step runs, so it may wait on this newer
            	// task instead.
            	cacheTask = new CacheFetchTask(this);
            	cacheTask.execute();

            	AsyncTask<Void,Void,Void> checkUpdate = new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							cacheTask.get();
						} catch (InterruptedException e) {
							Logger.e(LOGTAG, "Error checking for update", e);
						} catch (ExecutionException e) {
							Logger.e(LOGTAG, "Error checking for update", e);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void params) {
						// Show update dialog if it was already ready + update does not already show loading screen
						if (cacheTask.updateReady() || cacheTask.infoUpdateReady()) {
							if (netAvailable() && !updating) {
								showDialog(DLG_UPDATE);
						}
						
						}
					}
				};
				checkUpdate.execute();
            }
        }
    	
    }
    
    /**
     * Called when the option menu is about to be shown.  If the current page is the splash page, then we don't allow
     * menu to be shown
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from opening while the splash shows.
		return !showingSplash;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		popupMenuHandler = null;
		if (localAudio != null)  {
			localAudio.destroy();
			localAudio = null;
		}
	}
    
    /**
     *  Called when the activity is paused
     *  We pause any audio and send out any recent error log entries now
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	if (localAudio != null) localAudio.pause();
    	
    	// The sent errors are removed only after a successful send, so a failed send is retried on
    	// the next pause, and errors logged meanwhile are kept for the next one.
    	if (netAvailable() && Logger.recentErrors.length() > 0) {
    		final String errors = Logger.recentErrors;
    		AsyncTask<Void,Void,Boolean> sendErrs = new AsyncTask<Void,Void,Boolean>() {
		    	protected Boolean doInBackground(Void... params) {
		    		Logger.v(LOGTAG, "Sending errors");
		    		return WebService.sendErrorLog(WebShellActivity.this, errors, "");
		    	}
				
		    	protected void onPostExecute(Boolean result) {
		    		if (result) {
		    			Logger.v(LOGTAG, "Errors successfully sent");
		    			synchronized (Logger.class) {
		    				if (Logger.recentErrors.startsWith(errors))
		    					Logger.recentErrors = Logger.recentErrors.substring(errors.length());
		    			}
		    		}
		    	}
		    };
		    sendErrs.execute();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    	LinearLayout main = (LinearLayout) findViewById(R.id.linMain);
    	main.requestLayout();
    	if (pageInfo != null) {
    		String url = webview.getUrl();
    		// pageInfo receives a filesystem path, as in doPageInfo.
    		if (url != null && url.startsWith("file://")) {
    			url = url.substring("file://".length());
    		}
    		pageInfo.updateLayout(main, url);
    	}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the WebView history is what lets onCreate skip loading startUrl on a restore.
		webview.saveState(outState);
		Logger.v(LOGTAG, "Save Instance State called");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webview.restoreState(savedInstanceState);
		Logger.v(LOGTAG, "Restore Instance State called");
	}
    
    public boolean netAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        
        // There is no active network when this is null.
        return netInfo != null && netInfo.isAvailable();
    }
    
    /**
     * Loads the specified URL in the main window
     * @param url URL/Path to load
     */
	public void loadUrl(String url) {
		// Clearing updating lets onPageFinished hide the splash again for this load.
		updating = false;
	    SharedPreferences data = Utils.getSettingsPrefs(this);
		// Check if the application is active - if not show the inactive error page
		if (!data.getBoolean("active", true)) {
			webview.clearHistory();
			webview.loadUrl("file:///android_asset/errors/inactive.html");
		} else {
			showLoadingOverlay(true);
			webview.loadUrl(url);
			
			// Only works from within the UI thread
			handler.removeMessages(MSG_TIMEOUT);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT), TIMEOUT);
		}
	}
	
	public void loadFileExtensions(File f) {
		if (fileExtensions != null)
			fileExtensions.parseFileInfo(f);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
    	// Proceed with creating the dialog
	    switch(id) {
		    case DLG_UPDATE:
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setCancelable(true)
		    		.setTitle(R.string.updateAvailable)
		    		.setMessage(R.string.updateQuestion)
		    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doUpdate();
						}
		    		})
		    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
		    		});
		    		result = builder.create();
		    	break;
	    }
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    SharedPreferences data = Utils.getSettingsPrefs(this);
	    switch(item.getItemId()) {
	    	case R.id.menu_update:
	    		
	    		// Perform update check if enough time has passed since last check
	    		if (SystemClock.elapsedRealtime() - lastUpdateCheck > UPDATE_CHECK_LOCKOUT) {
	    			// Do a new cache task since we do a forced update
	    			cacheTask = new CacheFetchTask(this);
	    			cacheTask.execute();
	    			
	    			// Show the wait screen to give the user feedback
	    			showSplash(true);
	    		}
	    		// doUpdate waits for the fetch, so it runs once the fetch is done, off the UI thread
	    		AsyncTask<Void,Void,Void> fetched = new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							cacheTask.get();
						} catch (InterruptedException e) {
							Logger.e(LOGTAG, "Error waiting for the update check", e);
						} catch (ExecutionException e) {
							Logger.e(LOGTAG, "Error waiting for the update check", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void param) {
						doUpdate();
					}
				};
				fetched.execute();
	    		
	    		break;
	    		
	    	case R.id.menu_settings:
	    		startActivityForResult(new Intent(this, SettingsActivity.class), ACT_SETTINGS);	    		
	    		break;
	    		
	    	case R.id.menu_aboutUs:
	    		if (netAvailable()) {
		    		String url = data.getString("aboutUrl", getString(R.string.aboutUsUrl));
		    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    		startActivity(i);
	    		} else {
	    			Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
	    		}
	    		break;
	    	default:
	    		handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int response, Intent data) {
		SharedPreferences pref = Utils.getSettingsPrefs(this);
		
		switch (requestCode) {
			case ACT_SETTINGS:
				// Pick up setting for allowing zoom
				webview.getSettings().setSupportZoom(pref.getBoolean("allowZoom", true));

				switch (response) {
					case SettingsActivity.RESULT_NONE: // Normal return from settings
						// Do nothing
						break;
						
					case SettingsActivity.RESULT_FORCE_UPDATE: // Force update requested
						// User wants to force update, inform the user that update will begin shortly and start the 
						// update
						doForceUpdate();
						break;
					
					default:
						// This is an unknown response
						Logger.w(LOGTAG, "Unknown result received from settings activity: " + 
								Integer.toString(response));
				}
				break;
				
			default:
				// This is an unknown activity
				Logger.w(LOGTAG, "Unexpected activity result: " + Integer.toString(requestCode) 
						+ " with response:" + Integer.toString(response));
		}
	}
	
	/** Constructs the initial splash screen at app startup */
	protected void setupSplash() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.splashLayout);
        File root = this.getDir("cache",  Activity.MODE_PRIVATE);
	    SharedPreferences data = Utils.getSettingsPrefs(this);
	    String splashImgLoc = data.getString("splashImage", getString(R.string.splashLoc));
	    Logger.v(LOGTAG, "splashImgLoc: " + splashImgLoc);
	    
	    File splashFile = null;
	    // An empty or missing splash location hides the splash image.
	    if (splashImgLoc != null && splashImgLoc.length() != 0) {
	    	splashFile = new File(root, splashImgLoc);
	    }
	    
	    // Load image file or use hex color string
		String bkg = data.getString("splashImageBkg", getString(R.string.splashBkg));
		File splashBkgFile = null;
	    // A value starting with '#' is a colour such as "#FF0000". Anything else is a file name
	    // under the cache folder.
	    if (bkg.startsWith("#")) {
	    	layout.setBackgroundColor(Color.parseColor(bkg));
	    } else {
	    	splashBkgFile = new File(root, bkg);
	    }

	    Resources res = getResources();
	    // Get the splash image view
	    ImageView splash = (ImageView) this.findViewById(R.id.imgSplash);
	    AssetManager assets = this.getAssets();
	    Drawable splashImg = null;
	    // Show PrileTro logo if this is a demo app
	    ImageView imgSECLogo = (ImageView) this.findViewById(R.id.imgSplashPrileTro);
	    if (res.getBoolean(R.bool.isDemoApp)) {
	    	imgSECLogo.setVisibility(View.VISIBLE);
	    } else {
	    	imgSECLogo.setVisibility(View.GONE);
	    }
	    
	    // Load image file from cache folder first - if that fails, then load image from assets
	    if (splashFile == null) {
	    	splash.setVisibility(View.GONE);
	    }else if (splashFile.exists()) {
	    	splashImg = new BitmapDrawable(res, splashFile.getAbsolutePath());
	    } else {
	    	// The asset fallback uses the built-in splashLoc name, not the value from settings.
	    	Logger.v(LOGTAG, "Splash file does not exist, loading from asset");
	    	try {
				InputStream in = assets.open("res/" + getString(R.string.splashLoc));
				splashImg = Drawable.createFromStream(in, "assetSplash");
				in.close();
			} catch (IOException e) {
				Logger.e(LOGTAG, "Error while loading splash from assets file", e);
				splashImg = null;
				splash.setVisibility(View.GONE);
			}
	    }
	    if (splashImg != null) {
	    	splash.setImageDrawable(splashImg);
	    	splash.setVisibility(View.VISIBLE);
	    } else {
	    	splash.setImageDrawable(null);
	    	splash.setVisibility(View.GONE);
	    }
	    
	    if (splashBkgFile != null) {
	    	if (splashBkgFile.exists()) {
	    		layout.setBackgroundDrawable(new BitmapDrawable(res, splashBkgFile.getAbsolutePath()));
	    	} else {
		    	Logger.v(LOGTAG, "Background splash file does not exist, loading from asset");
	    		try {
					InputStream in = assets.open("res/" + getString(R.string.splashBkg));
					layout.setBackgroundDrawable(Drawable.createFromStream(in, "assetSplashBkg"));
					in.close();
				} catch (IOException e) {
					Logger.e(LOGTAG, "Error loading background splash from assets", e);
					layout.setBackgroundDrawable(null);
				}
	    	}
	    }
	    
	    // Set initial loading message
	    TextView tv = (TextView)findViewById(R.id.txtProgress);
	    String loading = data.getString("loadingText", getString(R.string.loadingPage));
	    tv.setText(loading);
	    
	    layout.invalidate();
	}
	
	/**
	 * Shows or hides the loading splash screen
	 */
	protected void showSplash(boolean show) 
	{
		// This does nothing when the state already matches, so showingSplash must always reflect
		// what is on screen.
		if (show != showingSplash) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.splashLayout);
			LinearLayout webLayout = (LinearLayout) findViewById(R.id.linWebView);
			
			if(show) 
			{
			    Logger.v(LOGTAG, "Showing splash screen");
				layout.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.GONE);
				// The splash is locked to portrait, and hiding it restores the orientation from
				// the user's settings.
				setRequestedOrientation(compat.ORIENTATION_PORTRAIT);
				showingSplash = true;
			} 
			else 
			{
			    Logger.v(LOGTAG, "Hiding splash screen");
				layout.setVisibility(View.GONE);
				webLayout.setVisibility(View.VISIBLE);
				setUserOrientation();
				showingSplash = false;
				handler.removeMessages(MSG_TIMEOUT);
				showMenuButton();
			}
		}
	}
	
	/**
	 * Sets the proper user orientation according to his settings.
	 */
	public void setUserOrientation() 
	{
		SharedPreferences data = Utils.getSettingsPrefs(this);
		int orient = data.getInt("orientation", getResources().getInteger(R.integer.Orientation));
		// Any value other than landscape or portrait lets the sensor rotate the screen.
		switch (orient) {
		case WebService.ORIENTATION_SETTING_LANDSCAPE:
			setRequestedOrientation(compat.ORIENTATION_LANDSCAPE);
			break;
			
		case WebService.ORIENTATION_SETTING_PORTRAIT:
			setRequestedOrientation(compat.ORIENTATION_PORTRAIT);
			break;
			
		default:
			// Support both landscape and portrait (simply use sensor to rotate screen)
			setRequestedOrientation(compat.ORIENTATION_ANY);
		}
	}
	
	/**
	 * Show/Hide the page loading overlay.  Used only during screen transitions
	 * @param show True to show, false to hide
	 */
	protected void showLoadingOverlay(boolean show) {
		LinearLayout overlay = (LinearLayout) findViewById(R.id.linLoadWeb);
		if(show) {
		    Logger.v(LOGTAG, "Showing Page Loading overlay");
			overlay.setVisibility(View.VISIBLE);
		} else  {
		    Logger.v(LOGTAG, "Hiding Page Loading overlay");
			overlay.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Starts an update of the application if an update is available
	 */
	public void doUpdate() {
		try {
			updating = true;
			// get() waits on the calling thread until the fetch finishes. updating is set first
			// and stays true until the next loadUrl call clears it, or nothing is to be updated.
			CacheHandler cacheHandler = cacheTask.get();
			// If there is no content to update then show 'already up to date' toast
			if (!cacheTask.updateReady() && !cacheTask.infoUpdateReady()) {
				updating = false;
				Toast.makeText(this, R.string.alreadyUpdated, Toast.LENGTH_SHORT).show();
				showSplash(false);
			}
			else
			{	
			    Logger.d(LOGTAG, "doUpdate");
				// Stop any pending web loading
				webview.stopLoading();
	
				// Show the splash screen while updating
				showSplash(true);
				
				// Asynchronously download and install update data
				UpdateTask upTsk = new UpdateTask(this, cacheHandler, false);
				// The two flags tell the update task which parts to fetch: content and info.
				upTsk.execute(cacheTask.updateReady(), cacheTask.infoUpdateReady());
			}
		} catch (InterruptedException e) {
			Logger.e(LOGTAG, "Cache task was interrupted");
		} catch (ExecutionException e) {
			Logger.e(LOGTAG, "Exception in cache fetch task: " + e.getMessage());
		}
	}
	
	/**
	 * Starts a forced update of the application, regardless of prior versions
	 */
	public void doForceUpdate() {
		try {
		    Logger.d(LOGTAG, "doForceUpdate");
			updating = true;
			CacheHandler cacheHandler = cacheTask.get();
			// A forced update is started whether or not the fetch reported anything ready.
			UpdateTask updateTsk = new UpdateTask(this, cacheHandler, true);

			// Stop any pending web loading
			webview.stopLoading();

			// Show the splash screen while updating
			showSplash(true);
			
			// Asynchronously download and install update data
			updateTsk.execute(cacheTask.updateReady(), cacheTask.infoUpdateReady());
			
		} catch (InterruptedException e) {
			Logger.e(LOGTAG, "Cache task was interrupted");
		} catch (ExecutionException e) {
			Logger.e(LOGTAG, "Exception in cache task: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Handles the back key press
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Only the first event of a held key is handled, so holding Back does not step back
		// several pages.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);

	        // If the soft keyboard is showing, hide it rather than take the user to the last page
			if (! (imm.isAcceptingText() && 
					imm.hideSoftInputFromWindow(webview.getWindowToken(), 0))) 
			{
				// No keyboard was hidden, so go back
				if (!webview.canGoBack())
					handled = super.onKeyDown(keyCode, event);
				else
					backPress(null);
			}
		} else
			handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}
	
	/**
	 * Handler related code
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_TIMEOUT:
				// The timeout only acts while the splash is showing. Hiding the splash also
				// removes the pending message.
				if (showingSplash) {
					Logger.i(LOGTAG, "Loading of: " + curPath + " took too long");
					showSplash(false);
					Toast.makeText(this, R.string.urlTimedOut, Toast.LENGTH_SHORT).show();
				}
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	protected void doPageInfo(String url) {
		LinearLayout root = (LinearLayout) findViewById(R.id.linMain);
		LinearLayout linHeader = (LinearLayout) findViewById(R.id.linHeader);
		LinearLayout linFooter = (LinearLayout) findViewById(R.id.linFooter);
		linHeader.setVisibility(LinearLayout.GONE);
		linFooter.setVisibility(LinearLayout.GONE);
		
		pageInfo.release();

		// This makes sure that we are loading the page XML while the page currently loaded is the HTML version
		if (url.startsWith("file://")) {
			String localPath = url.substring("file://".length());
			// Use only the part after the last hash marker
			int pos = localPath.lastIndexOf("#");
			if (pos > -1)
				localPath = localPath.substring(pos + 1);
			if (!localPath.endsWith("html"))
				return;
			String xmlPath = localPath.substring(0, localPath.length() - "html".length()) + "xml";
			
			// Inject the jQuery script into the loaded page
			webview.injectJQueryScript();
			
			SharedPreferences datafile = Utils.getSettingsPrefs(this);
			if (! datafile.getBoolean("nativeNav", getResources().getBoolean(R.bool.hasNativeNav))) {
				// No more work for us if the app is set to not use the native nav bars
				return;
			}
			
			// File exists and we have the file parser (if its null its because of an exception)
			File xmlFile = new File(xmlPath);
			if (xmlFile.exists() && pageInfo != null) {
				pageInfo.parseFile(this, xmlFile);
				pageInfo.updateLayout(root, localPath);
				
				// Show back button if there is history and back button information exists AND we aren't on the home page
				// The home page matches the start path without a fragment, or has a fragment equal to the start path
				Uri cur = Uri.parse(curPath);
				Uri start = Uri.parse(startUrl);
				
				boolean isHomePage = (cur.getPath().equals(start.getPath()) && cur.getFragment() == null);
				// A page whose fragment is the start path counts as home, e.g. "…#/x/index.html"
				// when startUrl has path "/x/index.html".
				if (cur.getFragment() != null) isHomePage = (isHomePage || cur.getFragment().equals(start.getPath()));
				
				ImageView imgView = (ImageView) findViewById(R.id.imgHdrBack);
				ImageView iconView = (ImageView) findViewById(R.id.imgHdrBackIcon);
				if (webview.canGoBack() && pageInfo.getHeader() != null && !isHomePage) {
					if (pageInfo.getHeader().getBackIcon() != null) {
						imgView.setVisibility(View.VISIBLE);
						iconView.setVisibility(View.GONE);
					} else {
						imgView.setVisibility(View.GONE);
						iconView.setVisibility(View.VISIBLE);
					}
				} else {
					imgView.setVisibility(View.GONE);
					iconView.setVisibility(View.GONE);
				}
				
				imgView = (ImageView) findViewById(R.id.imgHdrHome);
				iconView = (ImageView) findViewById(R.id.imgHdrHomeIcon);
				if (isHomePage) {
					imgView.setVisibility(View.GONE);
					iconView.setVisibility(View.GONE);
				} else {
					if (pageInfo.getHeader() != null) {
						if (pageInfo.getHeader().getHomeIcon() != null) {
							imgView.setVisibility(View.VISIBLE);
							iconView.setVisibility(View.GONE);
						} else {
							imgView.setVisibility(View.GONE);
							iconView.setVisibility(View.VISIBLE);
						}
					}
				}
			} else {
				Logger.i(LOGTAG, "Page XML does not exist: " + xmlPath);
				linHeader.setVisibility(LinearLayout.GONE);
				linFooter.setVisibility(LinearLayout.GONE);
				root.invalidate();
			}
		}
	}
	
	/**
	 * Header Bar Event Handlers
	 */
	/**
	 * Handles the back button press (go back one page in the WebView)
	 * @param v View that fired this event
	 */
	public void backPress(View v) {
		if (webview.canGoBack()) 
		    webview.goBack();
	}
	
	/**
	 * Handles the home button press, loads the application index page
	 * @param v View that fired this event
	 */
	public void homePress(View v) {
		SharedPreferences data = Utils.getSettingsPrefs(this);
	    File root = this.getDir("cache",  Activity.MODE_PRIVATE);
	    File startFile = new File(root, data.getString("indexPage", getString(R.string.appStartResource)));
	    loadUrl(startFile.toURI().toString());
	}
	
	/**
	 * Handles the slider button press
	 * @param v View that fired this event
	 */
	public void sliderPress(View v) {
		if (pageInfo != null && pageInfo.getHeader() != null) {
			String sliderId = pageInfo.getHeader().sliderId;
			if (sliderId != null)
				webview.loadUrl(String.format("javascript:TogglePanel('%s')", sliderId));
		}
	}
	
	/**
	 * Converts a file:// URL pointing into the app cache folder into a URL on the application host
	 * @param toUrl URL to be converted
	 * @return Converted URL, toUrl itself if it is not a file:// URL, or null if the file is not in the app cache
	 */
	public String urlForFile(String toUrl) {
		if (toUrl.startsWith("file://")) {
			int loc = toUrl.indexOf("/app_cache/");
			if (loc == -1) {
				Logger.w(LOGTAG, "Could not find app_cache folder in file url: " + toUrl);
				Toast.makeText(this, "Invalid link specified", Toast.LENGTH_SHORT).show();
				toUrl = null;
			} else {
				toUrl = toUrl.replace("/content/xml/", "/content/html/");
				// The part after the app_cache folder is the relative content path
				SharedPreferences data = Utils.getSettingsPrefs(this);
				toUrl = data.getString("hosturl", getString(R.string.appHost)) + "/" + 
						toUrl.substring(loc + "/app_cache/".length());
			}
		}
		return toUrl;
	}
	
	/**
	 * Footer bar button event handler
	 * @param v View that fired this event
	 */
	public void footerButtonPressed(View v) {
		// Footer buttons must be FooterButton views for this cast.
		FooterButton btn = (FooterButton) v;
		String url = btn.getUrlPath();
		if (url == null) {
			Logger.w(LOGTAG, "Footer button: " + btn.getText() + " has no URL set");
		} else {
			Logger.v(LOGTAG, "Footer pressed: " + btn.getText() + " URL:" + url);
			// New-window buttons open through the external viewer. http(s) URLs load in the app.
			// Other URIs with a scheme go to the system. Plain paths are resolved under the cache
			// folder.
			if (btn.isNewWindow()) {
				// urlForFile takes a file URL, so a local path is made one first
				if (!url.contains(":"))
					url = "file://" + new File(getDir("cache",  Activity.MODE_PRIVATE), url).getPath();
				url = urlForFile(url);
				if (url == null) {
					Logger.w(LOGTAG, "Footer Button specified invalid resource for external window: " + 
									btn.getUrlPath());
				} else {
	                try {
	                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                } catch (ActivityNotFoundException e) {
	                	Toast.makeText(this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
	                }
				}
			} else 
				if (url.startsWith("http://")||url.startsWith("https://")) {
					loadUrl(url);
				} 
				else 
					if (url.contains(":")) { // Check for generic URI
	                	try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                	} catch (ActivityNotFoundException e) {
	                	    Toast.makeText(this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
	                	    Logger.w(LOGTAG, "Unhandled footer button url: " + url);
	                	}
					} else {
					    File path = new File(getDir("cache",  Activity.MODE_PRIVATE), url);
						loadUrl(path.toURI().toString());
					}
		}
	}
	
	public void menuBtnClicked(View v) {
		// The returned object is kept and passed in on the next call, and it is cleared in
		// onDestroy.
		popupMenuHandler = compat.showActivityMenuAsPopup(this, v, R.menu.menu, popupMenuHandler);
	}
	
	protected void showMenuButton() {
		Button btn = (Button) findViewById(R.id.btnMenu);
		// Don't display the menu button if there is a hardware menu button
		if (compat.hasHardwareMenuKey(this))
			btn.setVisibility(View.GONE);
		else
			btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Helper class for handling client requests from WebView
	 */
	private class WebHandler extends WebViewClient {
		
		/**
		 * When page finished loading
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.v(LOGTAG, "Loaded: " + url);
			curPath = url;
			loadingUrl = null;
			// Audio from the previous page is stopped whenever a page starts or finishes.
			if (localAudio != null) {
				localAudio.destroy();
				localAudio = null;
			}
			// During an update, the splash and overlay stay up and no page info is applied.
			if (! updating) {
				showSplash(false);
				showLoadingOverlay(false);
				doPageInfo(url);
			}
		}

		/**
		 * Determines if the link will be followed by the WebView, or if it will be opened with another application
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			boolean handled;
			
			if (url.startsWith("native://")) { // native call
				// Only the priletro.com authority maps to actions. The first path segment names the
				// action.
				if (uri.getAuthority().toLowerCase(Locale.US).equals("priletro.com")) {
					List<String> paths = uri.getPathSegments();
					String action = paths.get(0);
					
					if (action.equalsIgnoreCase("datepicker")) {
			    		Logger.v(LOGTAG, "Showing datepicker fragment");
			    		DialogFragment frag = new DatePickerFragment();
			    		frag.show(getSupportFragmentManager(), "datePicker");
				        return true;
					}
			    	
					if (action.equalsIgnoreCase("timepicker")) {
			    		Logger.v(LOGTAG, "Showing timepicker fragment");
			    		DialogFragment frag = new TimePickerFragment();
			    		frag.show(getSupportFragmentManager(), "timePicker");
				        return true;
					}

					if (action.equalsIgnoreCase("playaudio")) {
						Logger.d(LOGTAG, "Playing audio file");
						if (localAudio != null) {
							localAudio.destroy();
							localAudio = null;
						}
						// The path segments after the action form the audio file path.
						String audioPath = Utils.joinList("/", paths.subList(1, paths.size()));
						localAudio = new LocalAudioPlayer(webview, new File(audioPath));
						localAudio.start();
						localAudio.show();
						return true;
					}
					
					if (action.equalsIgnoreCase("pageload")) {
						// This will inject the JQuery script, possibly after a page load
						webview.injectJQueryScript();
						return true;
					}
					
					if (action.equalsIgnoreCase("showSettings")) {
						startActivityForResult(new Intent(WebShellActivity.this, SettingsActivity.class), ACT_SETTINGS);
						return true;
					}
				}
				
				Logger.d(LOGTAG, "Ignoring unknown native:// request " + uri.getEncodedSchemeSpecificPart());
				
				handled = true;
			} else { // Local or Remote URI
			    // Recorded because onCreateWindow receives no URL and opens this one externally
			    // instead.
			    loadingUrl = url;
				String scheme = uri.getScheme();
				if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || 
						scheme.equalsIgnoreCase("file")) {
					// See if an application can be launched with this file type
					FileExtensions.ExtInfo info = null;
					if (fileExtensions != null) {
						info = fileExtensions.getExtInfo(uri);
					}
					if (info != null) {
						Logger.i(LOGTAG, "Attempting to open application for: " + info.typeName);
						// Local files go to an external app by file. Remote ones open through a
						// view intent for their type.
						if (scheme.equalsIgnoreCase("file")) {
							// Local files are handed to an external application
							Utils.loadFileInExternalApp(WebShellActivity.this, info, new File(uri.getPath()));
						} else {
							Intent i = info.makeViewIntent(uri);
			            	try {
								startActivity(i);
	
							} catch (ActivityNotFoundException e) {
								
								String errMsg = "No application installed to view a " + info.typeName;
								Toast.makeText(WebShellActivity.this, errMsg, Toast.LENGTH_LONG).show();
								Logger.w(LOGTAG, "Could not start an activity for: " + uri.toString() + " - mime:" + info.typeName);
							}
						}
						
						handled = true;
						
					} else {
						// Let the WebView load the file, http or https request
						handled = false;
						showLoadingOverlay(true);
					}
				}
				else { // Unknown protocol - pass to another application (system will ask user which one if pref not set)
					Logger.i(LOGTAG, "Letting system handle URL: " + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Logger.w(LOGTAG, "No activity found for url: " + url);
						Toast.makeText(WebShellActivity.this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
					}
					handled = true;
				}
			}
			
			return handled;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingURL) {
			Logger.i(LOGTAG, "error loading url: " + failingURL + " - " + description);
			
			Uri url = Uri.parse(failingURL);
			// File URLs have no host, so local load errors take neither branch and leave the
			// overlay as it is.
			if (url.getHost() != null) {
				// A failure on the application host falls back to the built-in start resource, not
				// the indexPage setting that homePress uses.
				String aHost = Uri.parse(getString(R.string.appHost)).getHost();
				if (url.getHost().equalsIgnoreCase(aHost)) {
					// Host was application, lets try to load the start URL
					String newUrl = new File(getDir("cache",  Activity.MODE_PRIVATE), 
								getString(R.string.appStartResource)).toURI().toString();
					Logger.i(LOGTAG, "Unable to resolve host, using file URL: " + newUrl);
					loadUrl(newUrl);
				} else {
					// Hide Loading message - loading error was because url was not local
					showLoadingOverlay(false);
					loadingUrl = null;
				}
			}
		}
		
		/**
		 * When page begins loading
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(LOGTAG, "Loading: " + url);
			if (localAudio != null) {
				localAudio.destroy();
				localAudio = null;
			}
			// Show the page loading overlay
			showLoadingOverlay(true);
		}
	}
	
    /**
     * Helper class for handling Chrome client requests from WebView
     */
    private class ChromeClient extends WebChromeClient {
    	@Override
    	public boolean onConsoleMessage(ConsoleMessage msg) {
    		boolean handled = true;
    		String message = "JS Console: " + msg.message() + " Line: " + 
    							Integer.toString(msg.lineNumber()) + " SourceID: " + msg.sourceId();
    		switch (msg.messageLevel()) {
    			case DEBUG:
    				Logger.d(LOGTAG, message);
    				break;
    				
    			case LOG:
    				Logger.v(LOGTAG, message);
    				break;
    				
    			case WARNING:
    				Logger.w(LOGTAG, message);
    				break;
    				
    			case TIP:
    				Logger.i(LOGTAG, message);
    				break;
    				
				case ERROR:
					String source = msg.sourceId();
					// A null source is logged as an error. A source of "null" or blank is dropped.
					// Any other source is logged as a warning. All three count as handled.
					if (source == null) {
						Logger.e(LOGTAG, message);
					} else if (!source.equalsIgnoreCase("null") && source.trim().length() != 0) {
						// Only messages with a real source are logged as JS errors
						Logger.w(LOGTAG, "<JS Error> " + message);
					}
					break;
					
				default:
					handled = false;
    		}
    		return handled;
    	}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Returning false means no new WebView window is created.
			boolean handled = false;
			String msg = "Create window, dialog:" + (isDialog?"true":"false") + ", userGesture:" + 
					(isUserGesture?"true":"false");
			Logger.d(LOGTAG, msg);
			
			// Normal conditions results in loadingUrl being set (even a new instance) - we use that
			showLoadingOverlay(false);
			if (loadingUrl == null) {
				Logger.e(LOGTAG, "Create Window called but no loading url is set");
			} else {
				String toUrl = urlForFile(loadingUrl);
				if (toUrl != null) {
					Logger.d(LOGTAG, "Opening new window for url: " + toUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(toUrl));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						Logger.e(LOGTAG, "CreateWindow - Activity not found for url: " + loadingUrl, e);
						Toast.makeText(WebShellActivity.this, R.string.NoAppForAction, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			// No new WebView window is created; the url is opened externally
			return handled;
		}
    }

	@Override
	public boolean onWebViewTouch(WebViewShell wv, MotionEvent ev) {
		// If playing audio, then show the audio controls when someone presses the screen
		if (localAudio != null && !localAudio.isShowing()) {
			localAudio.show();
		}
		// Returning false lets the WebView still receive the touch.
		return false; // still let web view handle it too!
	}
}
