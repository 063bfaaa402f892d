package com.ixvelin.aghanimachhor1;

import android.content.Context;
import android.widget.Toast;

public class Market60519
{

	/*
	 * Launches market URLs in a store-compliant format.
	 */

	/*
	 * You shouldn't need to modify anything in this class. Rather, edit this
	 * resource string in your res/values/strings.xml file:
	 * 
	 * Market60519_sublink
	 */
	public void runIntent(Context cx)
	{
		String details = cx.getApplicationContext().getResources()
				.getString(R.string.Market60519_sublink);
		String newDetails = "";

		if (StoreLinkLauncher.isAmazonDevice())
		{
			String amzId = StoreLinkLauncher.parseAmazonId(details);
			if (amzId.length() > 0)
			{
				newDetails = "amzn://apps/" + amzId;
				StoreLinkLauncher.openLink(cx, newDetails, "http://www.amazon.com/gp/mas/dl/"+amzId);
			}
			else
			{
				// Catch non-functional market link:
				Toast.makeText(cx, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLinkLauncher.isAlternateStore())
		{
			details = StoreLinkLauncher.resolveStoreId(cx, details);
			// A null or empty resolved link opens nothing and, unlike the Amazon branch, shows no
			// message.
			if (details != null && !details.equals(""))
				StoreLinkLauncher.openLink(cx, details, details);
		}
		else
		{
			newDetails = "market://" + details;
			String httpDetails = (details.startsWith("details?") || details.startsWith("developer?")) ? "http://play.google.com/store/apps/" + details : "http://play.google.com/store/" + details;
			StoreLinkLauncher.openLink(cx, newDetails, httpDetails);
		}
	}
}
