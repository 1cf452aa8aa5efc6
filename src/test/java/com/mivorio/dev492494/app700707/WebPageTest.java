/*
 * Tests the web page screen: which asset page it loads, how link clicks are routed to other apps
 * or kept in the WebView, refresh and back, the geolocation prompt, and the two store link
 * classes. open builds the activity with an optional NAVIGATION_PAGE extra; web returns the
 * ShadowWebView, through which tests read loaded URLs and call the WebViewClient and
 * WebChromeClient directly.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
	private static final String DIR = "file:///android_asset/Custompage523876/", HOME = DIR + "index.html";
	private final Application app = RuntimeEnvironment.getApplication();

	private Custompage523876 open(String page)
	{
		// A null page stores a null extra, and the screen then opens HOME.
		Intent intent = new Intent(app, Custompage523876.class).putExtra("com.mivorio.dev492494.app700707.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(Custompage523876.class, intent).setup().get();
	}

	private static ShadowWebView web(Custompage523876 a)
	{
		return shadowOf(a.webView);
	}

	@Test
	public void opensContentPage_navigationPageStaysInAssetFolder() throws Exception
	{
		Custompage523876 a = open(null);
		assertEquals(HOME, web(a).getLastLoadedUrl());
		assertEquals("About", a.getTitle().toString());
		// open throws if the asset is missing, so this proves the home page exists in the test
		// assets.
		app.getAssets().open("Custompage523876/index.html").close();
		assertEquals(DIR + "page.html", web(open("/page.html")).getLastLoadedUrl());
		// Paths that climb out of the folder, plain or percent-encoded, load HOME instead.
		assertEquals(HOME, web(open("/../x")).getLastLoadedUrl());
		assertEquals(HOME, web(open("/%2E%2E/x")).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheirApps()
	{
		Custompage523876 a = open(null);
		WebViewClient client = web(a).getWebViewClient();
		// true means the WebView does not load the link itself; tel: starts a dial activity.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		// Without checkActivities Robolectric accepts any activity start, so each of these leaves
		// the page as an ACTION_VIEW carrying the same URL.
		for (String url : new String[] { "mailto:a@b.c", "vnd.youtube:abc", "https://example.com/" })
		{
			assertTrue(client.shouldOverrideUrlLoading(a.webView, url));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
		}
		// an app link opens this app's own screen
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "intent:#Intent;component=" + app.getPackageName() + "/.Audio221899;end"));
		assertEquals(Audio221899.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// An asset page stays inside the WebView: no activity is started and the page is loaded.
		client.shouldOverrideUrlLoading(a.webView, DIR + "page.html");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(DIR + "page.html", web(a).getLastLoadedUrl());
	}

	@Test
	public void linksWithoutAppFallBack()
	{
		Custompage523876 a = open(null);
		// From here on, starting an activity fails when nothing resolves, and this test registers
		// no resolvers.
		shadowOf(app).checkActivities(true);
		web(a).getWebViewClient().shouldOverrideUrlLoading(a.webView, "tel:123");
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		web(a).getWebViewClient().shouldOverrideUrlLoading(a.webView, "https://example.com/");
		// With no app for the https link, it loads in the WebView instead.
		assertEquals("https://example.com/", web(a).getLastLoadedUrl());
		// An intent link naming another package is not handled.
		assertFalse(LinkHandler.handleUrl(a, "intent:#Intent;component=com.other/.Main;end"));
	}

	@Test
	public void refreshReloadsAndShowsWorkingState_backGoesBack()
	{
		Custompage523876 a = open(null);
		// The refresh item reloads the page once.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(1, web(a).getReloadInvocations());
		// A page start puts a working view on the refresh item, and the finish removes it.
		web(a).getWebViewClient().onPageStarted(a.webView, HOME, null);
		assertNotNull(a.refreshItem.getActionView());
		web(a).getWebViewClient().onPageFinished(a.webView, HOME);
		assertNull(a.refreshItem.getActionView());
		web(a).setCanGoBack(true);
		// With history, back is consumed and goes back in the WebView.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(a).getGoBackInvocations());
	}

	private static List<Boolean> prompt(Custompage523876 a)
	{
		List<Boolean> answers = new ArrayList<>();
		// The callback records only the allow flag, so the list stays empty until the screen
		// answers.
		web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://x", (origin, allow, retain) -> answers.add(allow));
		return answers;
	}

	@Test
	public void geolocationPromptAnswers() throws Exception
	{
		Custompage523876 a = open(null);
		assertEquals(List.of(false), prompt(a)); // off on this page
		// The flag is private, so reflection turns geolocation on for this screen.
		java.lang.reflect.Field f = Custompage523876.class.getDeclaredField("geolocationEnabled");
		f.setAccessible(true);
		f.setBoolean(a, true);
		String perm = android.Manifest.permission.ACCESS_FINE_LOCATION;
		// 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
		for (int result : new int[] { 0, -1 })
		{
			List<Boolean> asked = prompt(a);
			assertTrue(asked.isEmpty());
			// the system prompt answers as Android does
			assertEquals(perm, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			// Replies to the permission request with RESULT_OK (-1) and the names and results the
			// system dialog returns.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { perm })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
			// The prompt is answered only now, allowing exactly when the permission was granted.
			assertEquals(List.of(result == 0), asked);
		}
		// Once the permission is held, the prompt is answered at once without asking.
		shadowOf(app).grantPermissions(perm);
		assertEquals(List.of(true), prompt(a));
	}

	@Test
	public void marketLinkOpensStoreAppOrWebPage()
	{
		// Resolvers accumulate: first only the web URL resolves and is opened, then the market:
		// URL also resolves and is opened in its place.
		String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
		String store = "market://details?id=" + app.getPackageName();
		shadowOf(app).checkActivities(true);
		for (String url : new String[] { web, store })
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = info.activityInfo.name = "viewer";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
			new Market153752().runIntent(app);
			assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
		}
		new Market153753().runIntent(app); // developer page: neither app nor browser here
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
