package com.mivorio.dev492494.app700707;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the store this build is made for. This is the Google Play build: neither the
 * Amazon nor the alternative store flag is set.
 */
public class MarketHelper
{
	private static final boolean AMAZON_MARKET = false;
	private static final boolean ALTERNATIVE_MARKET = false;

	public static boolean isAmazonMarket()
	{
		return AMAZON_MARKET;
	}

	public static boolean isAlternativeMarket()
	{
		return ALTERNATIVE_MARKET;
	}

	// The package name in a "details?id=<package>" link, or "" when the link names none
	public static String extractPackageName(String link)
	{
		if (link == null)
		{
			return "";
		}
		int query = link.indexOf('?');
		if (query < 0 || !link.substring(0, query).endsWith("details"))
		{
			return "";
		}
		// Splitting on '#' as well drops a fragment that follows the id.
		for (String param : link.substring(query + 1).split("[&#]"))
		{
			if (param.startsWith("id="))
			{
				// The value is returned as written, without URL decoding.
				return param.substring(3).trim();
			}
		}
		return "";
	}

	// The alternative store's page of the app a "details?id=" link names, or "" when it names none
	public static String getAlternativeMarketLink(Context context, String link)
	{
		String packageName = extractPackageName(link);
		if (packageName.length() == 0)
		{
			return "";
		}
		// Encoded because the package name is placed into the alternative store's link format.
		return context.getString(R.string.alternative_market_link, Uri.encode(packageName));
	}

	// Opens the store app at marketUri, or the store's web page when no app takes that link
	public static void openMarketLink(Context context, String marketUri, String webUrl)
	{
		try
		{
			startView(context, marketUri);
		}
		catch (ActivityNotFoundException e)
		{
			// The web page is tried only when no app takes the store link. If neither opens, a
			// toast is shown and nothing is thrown.
			try
			{
				startView(context, webUrl);
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void startView(Context context, String uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NEW_TASK is needed when starting from a context that is not an activity.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
