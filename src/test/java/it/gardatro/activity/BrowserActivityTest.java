/*
 * Robolectric tests that drive BrowserActivity through its views, its WebView's shadow and the
 * clients it installs. They check home page loading, address rewriting, the reload/stop button,
 * history navigation, the hand-off of links to a downloader or store, progress, lifecycle and
 * focus. Every test calls launch() first, which rebuilds the activity and refreshes the shared
 * fields that the helpers and assertions read. The action button's tag holds "reload" or "stop",
 * and tests often set it just before acting so that a flip proves the activity changed it.
 */
package it.gardatro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import it.gardatro.fvdBrowser.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	/**
	 * Expected address when the "home" preference is missing or empty.
	 */
	private static final String WELCOME = "file:///android_res/raw/welcome.html";

	/**
	 * These fields are replaced by every launch(), so a test that launches twice reads only the
	 * newest activity's views.
	 */
	private ActivityController<BrowserActivity> controller;
	private BrowserActivity activity;
	private EditText url;
	private ImageButton action;
	private WebView webView;
	/**
	 * Shadow of webView: it records loaded URLs, history and goBack/goForward/reload counts rather
	 * than loading pages.
	 */
	private ShadowWebView web;

	/** Starts the activity as Android does, its WebView reporting page loads as a device's does. */
	private void launch() {
		controller = Robolectric.buildActivity(BrowserActivity.class).create();
		activity = controller.get();
		url = (EditText) activity.findViewById(R.id.url);
		action = (ImageButton) activity.findViewById(R.id.action);
		webView = (WebView) activity.findViewById(R.id.webview);
		web = shadowOf(webView);
		// From here on, each loadUrl runs the WebViewClient's page-started and page-finished
		// callbacks. Without it, pageFinishedShowsUrlOrBlanksYoutube would never see
		// onPageFinished.
		web.performSuccessfulPageLoadClientCallbacks();
		controller.start().postCreate(null).resume().visible();
		idle();
	}

	private void idle() {
		// Runs main-looper tasks due within one simulated second, such as posted work and
		// animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void go(String typed, int editorAction) {
		url.setText(typed);
		// Fires the EditText's editor action as a keyboard would, so the activity's
		// OnEditorActionListener receives it.
		url.onEditorAction(editorAction);
	}

	private View actionBarView(CharSequence description) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, description,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Takes the first view whose content description matches; it throws
		// IndexOutOfBoundsException if no item has that description.
		return found.get(0);
	}

	@Test
	public void launchShowsHomePage() {
		launch();
		assertEquals(WELCOME, web.getLastLoadedUrl());
		assertEquals(WELCOME, url.getText().toString());
		assertEquals("Menu", activity.getSupportActionBar().getTitle());
		// The test expects url to sit inside the layout root, which attachToActivity moved into
		// the SlidingMenu; that makes the third parent the menu itself.
		assertTrue(url.getParent().getParent().getParent() instanceof SlidingMenu);

		// commit() writes synchronously, so the next launch reads the new home address.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("home", "https://home.example/").commit();
		launch();
		assertEquals("https://home.example/", web.getLastLoadedUrl());
		assertEquals("https://home.example/", url.getText().toString());

		// An empty home address counts as none and falls back to WELCOME.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("home", "")
				.commit();
		launch();
		assertEquals(WELCOME, web.getLastLoadedUrl());
	}

	@Test
	public void homeItemOpensSlidingMenu() {
		launch();
		actionBarView("Navigate home").performClick();
		idle();
		// The view two levels above url is the content that the SlidingMenu translates. idle()
		// lets its animated slide run, so a positive offset shows the menu opened.
		assertTrue(((View) url.getParent().getParent()).getTranslationX() > 0);
	}

	@Test
	public void goLoadsRewrittenAddress() {
		launch();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		String[][] rewrites = { { "www.example.com", "http://www.example.com" },
				{ "cats", "http://www.google.com/search?q=cats" },
				{ "https://a.example/", "https://a.example/" }, { "youtube cats", "about:blank" } };
		for (String[] typed : rewrites) {
			// Showing the keyboard first lets the last assertion prove that Go hides it.
			imm.showSoftInput(url, 0);
			action.setTag("reload");
			go(typed[0], EditorInfo.IME_ACTION_GO);
			assertEquals(typed[1], url.getText().toString());
			assertEquals(typed[1], web.getLastLoadedUrl());
			assertEquals("stop", action.getTag());
			assertFalse(shadowOf(imm).isSoftInputVisible());
		}
		// DONE is not treated as Go, so the last load stays the about:blank of the final rewrite.
		go("www.example.com", EditorInfo.IME_ACTION_DONE);
		assertEquals("about:blank", web.getLastLoadedUrl());
	}

	@Test
	public void actionButtonReloadsOrStops() {
		launch();
		assertEquals("reload", action.getTag());
		action.performClick();
		// The first click reloads and flips the tag to "stop"; the second click does not reload
		// again (the count stays 1) and flips it back.
		assertEquals(1, web.getReloadInvocations());
		assertEquals("stop", action.getTag());
		action.performClick();
		assertEquals(1, web.getReloadInvocations());
		assertEquals("reload", action.getTag());
	}

	/** The history that a device's WebView keeps after following a link from the home page. */
	private void followLink() {
		// The last pushed entry is the current page, so exactly one step back, to WELCOME, is
		// possible.
		web.pushEntryToHistory(WELCOME);
		web.pushEntryToHistory("http://a.example/");
	}

	@Test
	public void backwardAndForwardItemsNavigate() {
		launch();
		followLink();
		actionBarView("backward").performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("stop", action.getTag());
		// Reset so the forward click's own flip to "stop" is observable.
		action.setTag("reload");
		actionBarView("forward").performClick();
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals("stop", action.getTag());
	}

	private void pressBack() {
		// Sends a whole press, down then up, so the activity sees it whichever of the two events
		// it handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyWalksHistoryThenFinishes() {
		launch();
		followLink();
		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// History is now at WELCOME with nothing behind it, so this press is expected to finish
		// the activity.
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksLoadOrGoOnceToDownloaderOrStore() {
		launch();
		WebViewClient client = web.getWebViewClient();
		ShadowActivity started = shadowOf(activity);
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		action.setTag("reload");
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://a.example/page.html"));
		assertEquals("stop", action.getTag());
		assertNull(started.getNextStartedActivity());

		// The upper-case extension must still be recognised as a file to hand off.
		String link = "http://a.example/Report.PDF";
		// Each package is installed alone and removed at the end of its round, so each round sees
		// only its own downloader.
		for (String downloader : new String[] { "it.gardatro.fvdPro", "it.gardatro.fvd" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = downloader;
			packages.installPackage(info);
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent handed = started.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, handed.getAction());
			assertEquals(Uri.parse(link), handed.getData());
			assertEquals("video/*", handed.getType());
			assertEquals(new ComponentName(downloader,
					"it.gardatro.activity.VideoDownloaderBrowserActivity"), handed.getComponent());
			assertNull(started.getNextStartedActivity());
			// The next link loads without the check, once.
			assertFalse(client.shouldOverrideUrlLoading(webView, link));
			assertNull(started.getNextStartedActivity());
			packages.removePackage(downloader);
		}

		// With no downloader installed, the link is expected to go to the store as a market: URI.
		// Robolectric starts it without checking for a handler.
		client.shouldOverrideUrlLoading(webView, link);
		assertEquals("market", started.getNextStartedActivity().getData().getScheme());
		assertNull(started.getNextStartedActivity());

		// The link after that hand-off clears it; then nothing handles market: links.
		client.shouldOverrideUrlLoading(webView, "http://a.example/b.html");
		// From here, starting an intent nothing resolves throws. The market: intent therefore
		// fails, and the test expects a fallback to the Play Store web listing, which the fake
		// browser registered below resolves.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent listing = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=it.gardatro.fvd"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "a.browser";
		browser.activityInfo.name = "a.browser.Main";
		packages.addResolveInfoForIntent(listing, browser);
		client.shouldOverrideUrlLoading(webView, link);
		assertEquals(listing.getData(), started.getNextStartedActivity().getData());
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void pageFinishedShowsUrlOrBlanksYoutube() {
		launch();
		// Set to "stop" so the page-finished flip back to "reload" is observable.
		action.setTag("stop");
		webView.loadUrl("http://a.example/");
		idle();
		assertEquals("http://a.example/", url.getText().toString());
		assertEquals("reload", action.getTag());
		webView.loadUrl("https://m.youtube.com/");
		idle();
		// Finishing a YouTube page is expected to replace it with about:blank.
		assertEquals("about:blank", web.getLastLoadedUrl());
	}

	@Test
	public void progressDrivesActionBarProgressBar() {
		launch();
		ProgressBar bar = (ProgressBar) activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		web.getWebChromeClient().onProgressChanged(webView, 45);
		// WebView progress (0–100) is scaled to the window's 0–10000 range: 45 × 100 = 4500.
		assertEquals(4500, bar.getProgress());
		web.getWebChromeClient().onProgressChanged(webView, 100);
		idle();
		assertEquals(10000, bar.getProgress());
	}

	@Test
	public void pauseAndResumeDriveWebView() {
		launch();
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		// Text edited while paused is what resume is expected to load, not the last page.
		url.setText("http://a.example/");
		controller.resume();
		assertEquals("http://a.example/", web.getLastLoadedUrl());
	}

	@Test
	public void touchGivesTouchedViewFocus() {
		launch();
		url.requestFocus();
		// Without this, requestFocus on a button fails in touch mode and the assertion could not
		// pass.
		action.setFocusableInTouchMode(true);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		// The listener is on the WebView, but it focuses whatever view it is given. It returns
		// false so the touch still gets its default handling.
		assertFalse(shadowOf(webView).getOnTouchListener().onTouch(action, down));
		assertTrue(action.hasFocus());
	}
}
