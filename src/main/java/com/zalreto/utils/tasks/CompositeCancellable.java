/*
 * Groups cancellables so one cancel() reaches each of them in the order they were added. Children
 * are kept after cancelling, so calling cancel() again cancels them all again.
 */
package com.zalreto.utils.tasks;

import com.zalreto.utils.Throw;

import java.util.ArrayList;

public class CompositeCancellable implements Cancellable {

    private ArrayList<Cancellable> children = new ArrayList<>();

    @Override
	public void cancel() {
        for (Cancellable cancellable : children) {
            cancellable.cancel();
        }
	}

    public void add(Cancellable cancellable) {
        if (cancellable == null)
            Throw.ArgumentException("'cancellable' is null");
        children.add(cancellable);
    }
}
