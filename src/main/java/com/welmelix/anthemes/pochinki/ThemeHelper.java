/*
 * Reads colours and style ids out of Android themes and turns whatever an attribute resolves to
 * into a plain colour int or resource id. Every colour lookup goes through colorOf, which accepts
 * an inline colour or a colour resource and otherwise returns the caller's fallback. obtainTheme
 * builds a standalone theme from a style, so those lookups can run against a theme other than the
 * context's.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Colours and themes read from theme attributes. */
public class ThemeHelper
{
	public static int resolveColor(Context context, int attr)
	{
		// Returns 0 when the attribute is missing or not a colour.
		return colorOf(context.getTheme(), attr, 0);
	}

	/** The style an attribute of the context's theme names, 0 when none. */
	public static int resolveThemeId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// Only an attribute that points at a resource yields an id; an inline value such as a
		// colour gives 0.
		return value.type == TypedValue.TYPE_REFERENCE || value.resourceId != 0 ? value.resourceId : 0;
	}

	public static Resources.Theme obtainTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Passing true lets the style's values override anything already in the fresh theme.
		theme.applyStyle(themeId, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme)
	{
		return colorOf(theme, R.attr.colorPrimary, 0xDFFFFFFF);
	}

	public static int getTintColor(Resources.Theme theme, int fallback)
	{
		return colorOf(theme, R.attr.colorControlNormal, fallback);
	}

	private static int colorOf(Resources.Theme theme, int attr, int fallback)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute naming another attribute lands on the
		// final value.
		if(!theme.resolveAttribute(attr, value, true)) return fallback;
		if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		if(value.resourceId != 0)
		{
			try
			{
				// Covers both a plain colour resource and a state list; getDefaultColor picks the
				// colour for the default state.
				return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
			}
			catch(Resources.NotFoundException e)
			{
				return fallback;
			}
		}
		return fallback;
	}
}
