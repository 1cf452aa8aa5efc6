package com.mivorio.dev492494.app700707;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links from the app's web pages. The app itself handles "intent:" links that name one of
 * its own screens, e.g. "intent:#Intent;component=com.mivorio.dev492494.app700707/.Audio221899;end";
 * every other link goes to whatever app views it.
 */
public class LinkHandler
{
	public static boolean isHandledUrl(String url)
	{
		// Case-sensitive, so "INTENT:" links are treated as ordinary links.
		return url != null && url.startsWith("intent:");
	}

	// Starts the screen an intent link names; false when the link is malformed, names another
	// app or no screen of this app takes it, so the caller treats it as an ordinary link.
	public static boolean handleUrl(Context context, String url)
	{
		if (!isHandledUrl(url))
		{
			return false;
		}
		Intent intent;
		try
		{
			// URI_INTENT_SCHEME reads the "#Intent;...;end" form, including its component.
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		}
		catch (URISyntaxException e)
		{
			return false;
		}
		// A page may only open this app's own screens: the link must name one of its classes,
		// and no selector or flags from the page are kept.
		ComponentName component = intent.getComponent();
		String packageName = context.getPackageName();
		if (component == null || !packageName.equals(component.getPackageName()))
		{
			return false;
		}
		intent.setSelector(null);
		// Resolution is kept inside this app's package as well as its component.
		intent.setPackage(packageName);
		// Replaces every flag the link carried. NEW_TASK is needed when the context is not an
		// activity.
		intent.setFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	// Shows the link in the app that views it, e.g. the browser for web addresses
	public static void openUrl(Context context, String url) throws ActivityNotFoundException
	{
		// Throws ActivityNotFoundException to the caller when no app views the link.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
