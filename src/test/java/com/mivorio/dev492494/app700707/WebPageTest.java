package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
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
	private static final String HOME = "file:///android_asset/Custompage523876/index.html";
	private final Application app = RuntimeEnvironment.getApplication();

	private Custompage523876 open(String page)
	{
		Intent intent = new Intent(app, Custompage523876.class);
		if (page != null)
			intent.putExtra("com.mivorio.dev492494.app700707.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(Custompage523876.class, intent).setup().get();
	}

	private static ShadowWebView web(Custompage523876 a)
	{
		return shadowOf(a.webView);
	}

	@Test
	public void opensItsContentPageWithTitle() throws Exception
	{
		Custompage523876 a = open(null);
		assertEquals(HOME, web(a).getLastLoadedUrl());
		assertEquals("About", a.getTitle().toString());
		assertNotNull(app.getAssets().open("Custompage523876/index.html"));
	}

	@Test
	public void navigationPageStaysInsideAssetFolder()
	{
		assertEquals("file:///android_asset/Custompage523876/page.html", web(open("/page.html")).getLastLoadedUrl());
		assertEquals(HOME, web(open("/../x")).getLastLoadedUrl());
		assertEquals(HOME, web(open("/%2E%2E/x")).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheirApps()
	{
		Custompage523876 a = open(null);
		WebViewClient client = web(a).getWebViewClient();
		WebView view = a.webView;
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		for (String url : new String[] { "mailto:a@b.c", "geo:1,2", "market://details?id=x", "vnd.youtube:abc", "https://example.com/" })
		{
			assertTrue(client.shouldOverrideUrlLoading(view, url));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(url, started.getDataString());
		}
		// an app link starts this app's own screen
		assertTrue(client.shouldOverrideUrlLoading(view, "intent:#Intent;component=com.mivorio.dev492494.app700707/.Audio221899;end"));
		assertEquals(Audio221899.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(view, "file:///android_asset/Custompage523876/page.html");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("file:///android_asset/Custompage523876/page.html", web(a).getLastLoadedUrl());
	}

	@Test
	public void linksWithoutAppFallBack()
	{
		Custompage523876 a = open(null);
		shadowOf(app).checkActivities(true);
		WebViewClient client = web(a).getWebViewClient();
		client.shouldOverrideUrlLoading(a.webView, "tel:123");
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(a.webView, "https://example.com/");
		assertEquals("https://example.com/", web(a).getLastLoadedUrl());
		// an app link naming another app is not followed as an app link
		assertFalse(LinkHandler.handleUrl(a, "intent:#Intent;component=com.other/.Main;end"));
	}

	@Test
	public void refreshReloadsAndShowsWorkingState_backGoesBack()
	{
		Custompage523876 a = open(null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(1, web(a).getReloadInvocations());
		assertNotNull(a.refreshItem);
		web(a).getWebViewClient().onPageStarted(a.webView, HOME, null);
		assertNotNull(a.refreshItem.getActionView());
		web(a).getWebViewClient().onPageFinished(a.webView, HOME);
		assertNull(a.refreshItem.getActionView());

		web(a).setCanGoBack(true);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(a).getGoBackInvocations());
	}

	private static List<Boolean> prompt(Custompage523876 a)
	{
		List<Boolean> answers = new ArrayList<>();
		GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(allow);
		shadowOf(a.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://x", cb);
		return answers;
	}

	@Test
	public void geolocationPromptAnswers() throws Exception
	{
		Custompage523876 a = open(null);
		assertEquals(List.of(false), prompt(a)); // disabled on this page
		java.lang.reflect.Field f = Custompage523876.class.getDeclaredField("geolocationEnabled");
		f.setAccessible(true);
		f.setBoolean(a, true);
		String perm = android.Manifest.permission.ACCESS_FINE_LOCATION;
		List<Boolean> asked = prompt(a);
		assertTrue(asked.isEmpty());
		assertEquals(perm, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(1, new String[] { perm }, new int[] { 0 });
		assertEquals(List.of(true), asked);
		List<Boolean> denied = prompt(a);
		a.onRequestPermissionsResult(1, new String[] { perm }, new int[] { -1 });
		assertEquals(List.of(false), denied);
		shadowOf(app).grantPermissions(perm);
		assertEquals(List.of(true), prompt(a));
	}

	private Intent runMarket(boolean storeApp)
	{
		shadowOf(app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
			android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev492494.app700707")), browser);
		if (storeApp)
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("market://details?id=com.mivorio.dev492494.app700707")), browser);
		new Market153752().runIntent(app);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void marketLinkOpensStoreAppOrWebPage()
	{
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev492494.app700707", runMarket(false).getDataString());
		assertEquals("market://details?id=com.mivorio.dev492494.app700707", runMarket(true).getDataString());
		new Market153753().runIntent(app); // developer page: no app and no browser here
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
