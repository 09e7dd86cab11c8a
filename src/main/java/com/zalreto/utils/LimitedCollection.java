/*
 * Keeps a first-in, first-out list pruned from the front by a predicate: each push appends and
 * then drops leading items until one satisfies the predicate.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Function1;

import java.util.Iterator;
import java.util.LinkedList;

public class LimitedCollection<T> implements Iterable<T> {

    private LinkedList<T> buffer;
    private Function1<Boolean, T> predicate;

    public LimitedCollection(Function1<Boolean, T> predicate) {
        buffer = new LinkedList<T>();
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return buffer.iterator();
    }

    public void push(T newItem) {
        buffer.addLast(newItem);
        flush();
    }

    /**
     * Only the head is tested, so items behind the first accepted one stay even if they would now
     * fail; an empty buffer is left as is.
     */
    public void flush() {
        Iterator<T> i = buffer.iterator();
        while (i.hasNext()) {
            T item = i.next();
            // Stops at the first accepted item, because entries are ordered oldest first.
            if (predicate.run(item))
                break;
            i.remove();
        }
    }

    public int size() {
        return buffer.size();
    }
}
