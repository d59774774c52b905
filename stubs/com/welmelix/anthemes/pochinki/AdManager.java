/*
 * Stand-in for the ad network behind the screens' banner slot (contentAdLayout). No ad network is
 * contacted and no ad is shown: the slot is left empty and hidden, refresh does nothing.
 */
package com.welmelix.anthemes.pochinki;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager
{
	public static void loadInto(Activity activity, LinearLayout adLayout)
	{
		if(adLayout != null) adLayout.setVisibility(View.GONE);
	}

	public static void refresh()
	{
	}
}
