/*
 * An in-app web browser screen: a WebView with an address bar, a single refresh/stop button,
 * back/forward action-bar items and a sliding side menu. Typed text goes through checkUrl, which
 * turns it into a loadable URL or a search query, and then into the WebView. The page-finished
 * callback writes the final URL back into the address bar. The action button's tag, "stop" or
 * "reload", is shared state that navigation steps set and refreshOrStop reads. Links whose text
 * contains one of a list of file extensions are not loaded; they are handed to another app through
 * an Intent, with a store page as fallback.
 */
package it.gardatro.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import it.gardatro.fvdBrowser.R;
import it.gardatro.helpers.Utils;

/**
 * Browser In App.
 * 
 */

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends SherlockFragmentActivity {

	/**
	 * True right after a link was handed off; the next override call skips the extension check
	 * once and resets it to false.
	 */
	private boolean download = false;
	private Handler mHandler = new Handler();
	private Runnable mProgressRunner;
	/**
	 * 100 means the progress animation is idle; any lower value means the runner is still
	 * reposting itself.
	 */
	private int mProgress = 100;
	private EditText url;
	private SharedPreferences settings;
	private SlidingMenu menu;
	private ImageButton action;
	private WebView webView;
	private String homeString;
	/**
	 * Last address submitted through go, starting at the home address.
	 */
	String previosUrl;

	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		// Both items mark the button as "stop" before navigating, because the page-finished
		// callback is what later switches it back to "reload".
		pMenu.add("backward").setIcon(R.drawable.backward)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						action.setTag("stop");
						action.setImageResource(R.drawable.cancel);
						webView.goBack();
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		pMenu.add("forward").setIcon(R.drawable.forward)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						action.setTag("stop");
						action.setImageResource(R.drawable.cancel);
						webView.goForward();
						return false;
					}
				})

		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar icon opens the sliding menu's secondary side.
		case android.R.id.home:
			menu.showSecondaryMenu(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so this call
		// precedes setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setTheme(com.actionbarsherlock.R.style.Theme_Sherlock);
		getSupportActionBar().setIcon(R.drawable.menu);
		getSupportActionBar().setTitle("Menu");
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.btn_red));
		getSupportActionBar().setHomeButtonEnabled(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_browser);
		// Set functions
		menu = new SlidingMenu(this);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);
		menu.setBackgroundResource(R.drawable.wallpaper);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset or empty "home" preference falls back to the bundled welcome page.
		homeString = settings.getString("home",
				"file:///android_res/raw/welcome.html");
		if (homeString.equals("")) {
			homeString = "file:///android_res/raw/welcome.html";
		}
		action = (ImageButton) findViewById(R.id.action);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshOrStop();
			}
		});
		previosUrl = homeString;
		url = (EditText) findViewById(R.id.url);
		// checkUrl also sets the action button tag to "stop", so the tag is defined before the
		// first click. onResume then loads whatever this puts in the field.
		url.setText(checkUrl(homeString));

		url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's Go action submits; other actions return false and get the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					go(v);
					handled = true;
				}
				return handled;
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, final int progress) {
				// Each callback replaces the shared runner with one that captures the latest
				// progress. A running chain reposts through the field every 50 ms, so it always
				// picks up the newest runner. If the loop is idle (100), it is restarted from 0.
				// Example: progress 40 sets the bar to 4000 of 10000 and schedules another run;
				// once a callback reports 100, the bar fills and reposting stops.
				mProgressRunner = new Runnable() {
					@Override
					public void run() {
						mProgress = progress;
						setSupportProgress(mProgress * 100);
						if (mProgress < 100) {
							mHandler.postDelayed(mProgressRunner, 50);
						}
					}
				};
				if (mProgress == 100) {
					mProgress = 0;
					mProgressRunner.run();
				}
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested on down and up if missing. Returning false lets the WebView
				// still handle the touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			/**
			 * Override page loading.
			 * 
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Check if url is downloadable
				boolean handled = true;

				if (download != true) {
					if (url.toUpperCase().contains(".MP4")
							|| url.toUpperCase().contains(".3GP")
							|| url.toUpperCase().contains(".PDF")
							|| url.toUpperCase().contains(".APK")
							|| url.toUpperCase().contains(".MP3")
							|| url.toUpperCase().contains(".APE")
							|| url.toUpperCase().contains(".AVI")
							|| url.toUpperCase().contains(".WMV")
							|| url.toUpperCase().contains(".WAV")
							|| url.toUpperCase().contains(".ASF")
							|| url.toUpperCase().contains(".MPG")
							|| url.toUpperCase().contains(".AMR")
							|| url.toUpperCase().contains(".OGG")
							|| url.toUpperCase().contains(".OGA")
							|| url.toUpperCase().contains(".OGV")
							|| url.toUpperCase().contains(".WMA")
							|| url.toUpperCase().contains(".DOC")
							|| url.toUpperCase().contains(".PPT")
							|| url.toUpperCase().contains(".PPS")
							|| url.toUpperCase().contains(".PPX")
							|| url.toUpperCase().contains(".XLS")
							|| url.toUpperCase().contains(".CHM")
							|| url.toUpperCase().contains(".TXT")
							|| url.toUpperCase().contains(".ZIP")
							|| url.toUpperCase().contains(".RAR")
							|| url.toUpperCase().contains(".MKV")
							|| url.toUpperCase().contains(".SWF")
							|| url.toUpperCase().contains(".FLV")
							|| url.toUpperCase().contains(".PCS")
							|| url.toUpperCase().contains(".MOV")) {
						// Go manually
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse(url), "video/*");
						if (isPackageInstalled("it.gardatro.fvdPro", BrowserActivity.this)) {
							i.setComponent(new ComponentName("it.gardatro.fvdPro",
									"it.gardatro.activity.VideoDownloaderBrowserActivity"));
							startActivity(i);
						} else {
							if (isPackageInstalled("it.gardatro.fvd",
									BrowserActivity.this)) {
								i.setComponent(new ComponentName("it.gardatro.fvd",
										"it.gardatro.activity.VideoDownloaderBrowserActivity"));
								startActivity(i);
							} else {
								// If neither package is installed, the store's market: scheme is
								// tried. If no app handles that, the web store page is opened
								// instead.
								try {
										i = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://details?id=it.gardatro.fvd"));
										startActivity(i);
								} catch (ActivityNotFoundException anfe) {
										i = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id=it.gardatro.fvd"));
										startActivity(i);
								}

							}
						}
						// Go to main downloader
						download = true;
					} else {
						action.setTag("stop");
						action.setImageResource(R.drawable.cancel);
						handled = super.shouldOverrideUrlLoading(view, url);
					}
				} else {
					download = false;
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				// For a handed-off link, handled stays true, so the WebView does not load it;
				// other links get the default decision.
				return handled;

			}

			@Override
			public void onPageFinished(WebView view, String tmp) {
				// A finished page whose URL contains "youtube" is replaced by about:blank, as
				// checkUrl also does. Other pages update the address bar and switch the button to
				// "reload".
				if (webView.getUrl().toLowerCase().contains("youtube")) {
					webView.loadUrl("about:blank");
				} else {
					url.setText(webView.getUrl());
					action.setTag("reload");
					action.setImageResource(R.drawable.refresh);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back walks the WebView history first and only leaves the activity when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onResume() { // OnResume event
		super.onResume();
		webView.getSettings().setJavaScriptEnabled(true);
		// Reloads the address-bar contents on every resume, including the first one after
		// onCreate.
		webView.loadUrl(url.getText().toString());
		if (Utils.getSdkVersion() > 11) {
			webView.onResume();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// When Utils.getSdkVersion reports above 11, the WebView is paused. Otherwise the page is
		// replaced with about:blank.
		if (Utils.getSdkVersion() > 11) {
			webView.onPause();
		} else {
			webView.loadUrl("about:blank");
		}
	};

	public void go(View v) {
		// Restarts the progress loop if it is idle, hides the soft keyboard, then loads the
		// normalised address. previosUrl reads the field after checkUrl has rewritten it, so it
		// stores the normalised form.
		if (mProgress == 100) {
			mProgress = 0;
			mProgressRunner.run();
		}
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(url.getWindowToken(), 0);
		webView.loadUrl(checkUrl(url.getText().toString()));
		previosUrl = url.getText().toString();
		action.setTag("stop");
		action.setImageResource(R.drawable.cancel);
	}

	private String checkUrl(String urlTmp) {
		Log.i("URL START - ", urlTmp);
		action.setTag("stop");
		action.setImageResource(R.drawable.cancel);
		if (!urlTmp.toLowerCase().contains("http://")
				&& !urlTmp.toLowerCase().contains("https://")
				&& !urlTmp.toLowerCase().contains(
						"file:///android_res/raw/welcome.html")) {
			if (urlTmp.toLowerCase().contains("www.")) {
				urlTmp = "http://" + urlTmp;
			} else {
				urlTmp = "http://www.google.com/search?q=" + Uri.encode(urlTmp);
			}
			if (urlTmp.toLowerCase().contains("youtube")) {
				urlTmp = "about:blank";
			}
		}
		url.setText(urlTmp);
		Log.i("URL END - ", urlTmp);
		return urlTmp;
	}

	public void refreshOrStop() {
		// Toggles between the two states. A tag with any other value does nothing.
		if (action.getTag().equals("reload")) {
			webView.reload();
			action.setTag("stop");
			action.setImageResource(R.drawable.cancel);
		} else if (action.getTag().equals("stop")) {
			webView.stopLoading();
			action.setTag("reload");
			action.setImageResource(R.drawable.refresh);
		}
	}

	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which is the only
			// way this returns false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

}
