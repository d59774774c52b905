/*
 * Uses the app label's string resource when the manifest gives one, else R.string.app_name;
 * labelRes is 0 when no label resource is set.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;

/** The name a "listening to" text falls back on when no track is named. */
public class ResourceHelper
{
	public static int getDefaultTitleId(Context context)
	{
		int labelRes = context.getApplicationInfo().labelRes;
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	public static String getAppName(Context context, int resId)
	{
		return context.getString(resId);
	}
}
