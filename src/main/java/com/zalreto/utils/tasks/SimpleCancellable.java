/*
 * Cancellable that only records the request in a public flag for polling.
 */
package com.zalreto.utils.tasks;

public class SimpleCancellable implements Cancellable {

	public boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}
}
