package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.widget.Toast;

public class Market153753 {
    public void runIntent(Context context) {

        String dLinkValue = context.getApplicationContext().getResources().getString(R.string.Market153753_sublink);
        if (MarketHelper.isAmazonMarket()) {
            String packageName = MarketHelper.extractPackageName(dLinkValue);
            // An empty package name cannot form a link, so the user gets a short toast instead.
            if (packageName.length() > 0) {
                MarketHelper.openMarketLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternativeMarket()) {
            String packageName = MarketHelper.getAlternativeMarketLink(context, dLinkValue);
            // No market link is opened when the alternative lookup returns null or empty, and
            // nothing is shown to the user.
            if (packageName != null && !packageName.equals("")) {
                MarketHelper.openMarketLink(context, packageName, packageName);
            }
        } else {
            String linkValue = dLinkValue;
            String gMarketLinkValue;
            // Links starting "details?" or "developer?" go under store/apps, e.g. "details?id=x"
            // becomes play.google.com/store/apps/details?id=x; "dev?" also goes under apps but
            // over https.
            if (!linkValue.startsWith("details?") && !linkValue.startsWith("developer?")) {
                if (linkValue.startsWith("dev?")) {
                    gMarketLinkValue = "https://play.google.com/store/apps/" + linkValue;
                } else {
                    gMarketLinkValue = "http://play.google.com/store/" + linkValue;
                }
            } else {
                gMarketLinkValue = "http://play.google.com/store/apps/" + linkValue;
            }
            // The market scheme is passed first, with the web address as the second argument.
            MarketHelper.openMarketLink(context, "market://" + linkValue, gMarketLinkValue);
        }
    }
}
