/*
 * Opens a store page named by a string resource, building the link for whichever market is
 * detected: Amazon from an extracted package name, an alternative market from the helper's link,
 * or Google Play otherwise.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.widget.Toast;

public class Market153752 {
    public void runIntent(Context context) {

        String subLink = context.getApplicationContext().getResources().getString(R.string.Market153752_sublink);
        if (MarketHelper.isAmazonMarket()) {
            String packageName = MarketHelper.extractPackageName(subLink);
            // An empty package name means none could be extracted, so a toast is shown instead of
            // opening the store.
            if (packageName.length() > 0) {
                MarketHelper.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternativeMarket()) {
            String marketLink = MarketHelper.getAlternativeMarketLink(context, subLink);
            // A null or empty link means nothing is opened.
            if (marketLink != null && !marketLink.equals("")) {
                MarketHelper.openMarketLink(context, marketLink, marketLink);
            }
        } else {
            String webLink;
            // Example: "details?id=a.b" goes under store/apps/ over http, "dev?id=5" under
            // store/apps/ over https, and any other prefix directly under store/.
            if (!subLink.startsWith("details?") && !subLink.startsWith("developer?")) {
                if (subLink.startsWith("dev?")) {
                    webLink = "https://play.google.com/store/apps/" + subLink;
                } else {
                    webLink = "http://play.google.com/store/" + subLink;
                }
            } else {
                webLink = "http://play.google.com/store/apps/" + subLink;
            }
            MarketHelper.openMarketLink(context, "market://" + subLink, webLink);
        }
    }
}
