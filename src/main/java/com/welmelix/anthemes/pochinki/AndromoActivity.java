package com.welmelix.anthemes.pochinki;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Superclass of the screens: sets the screen's layout through the setContentView() hook, puts
 * its toolbar up as the action bar and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** A parent screen is reachable when the screen names one in getParentClassNamesArray(). */
	public static class ParentChecker
	{
		public boolean isReachable(Activity activity, String theme)
		{
			if(!(activity instanceof AndromoActivity)) return false;
			String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
			return parents != null && parents.length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if(toolbar != null) setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout; called by onCreate before the screen looks up its views. */
	protected void setContentView()
	{
	}

	public void setToolbarTitle(int resId)
	{
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) actionBar.setTitle(resId);
	}

	/** The screens' options menu; the flag asks for no items beyond the screen's own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/** Colours taken from the toolbar; -1 means no swatch. */
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
	}

	/** Loads the ads the screen shows after its start; the screens add their banner. */
	public void onDelayedAdLoad()
	{
	}
}
