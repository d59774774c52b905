/*
 * Repeats a step on a Handler while running is true. Each run calls the step, then posts itself
 * again after delayMillis.
 */
package com.welmelix.anthemes.pochinki;

import android.os.Handler;

/**
 * Runs the given step every delayMillis once runnable is posted on handler, until its callbacks
 * are removed; running tells whether it is posted.
 */
public class BlinkHandler
{
	public boolean running;
	public final Handler handler = new Handler();
	public long delayMillis = 500;
	public final Runnable runnable;

	public BlinkHandler(final Runnable step)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				step.run();
				// Clearing running stops the loop once the current step is done.
				if(running) handler.postDelayed(this, delayMillis);
			}
		};
	}
}
