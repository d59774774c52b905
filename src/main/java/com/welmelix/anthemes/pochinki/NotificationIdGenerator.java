/*
 * Hands out increasing ints from one shared atomic counter: the first call returns 1001, and
 * concurrent callers never get the same value.
 */
package com.welmelix.anthemes.pochinki;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes, so that no two PendingIntents replace each other. */
public class NotificationIdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
