/*
 * Averages float vectors per component over a sliding time window. add stores a copy of each
 * vector with its timestamp, and the LimitedCollection drops entries from the front once they are
 * at least backTime older than the newest timestamp. getValue sums what remains and divides by the
 * count.
 */
package com.zalreto.utils;

import com.zalreto.utils.alpha.Function1;
import com.zalreto.utils.tasks.CancellationToken;

import java.util.Iterator;

public class LowPassFilter2 {

    private float [] item;
    private long backTime;
    private LimitedCollection<TimedValue<float[]>> buffer;
    private int vectorSize;
    private long lastTime;

    public LowPassFilter2(long backTime) {
        this.backTime = backTime;
        buffer = new LimitedCollection<TimedValue<float[]>>(new Function1<Boolean, TimedValue<float[]>>() {
            @Override
            public Boolean run(TimedValue<float[]> val, CancellationToken token) {
                // Reads lastTime, which add sets before push, so pruning is measured from the
                // newest sample. Example: backTime 100 with samples at 0, 50 and 120 removes 0
                // (120 apart) and keeps 50 (70 apart).
                return lastTime - val.timeStamp < LowPassFilter2.this.backTime;
            }
        });
    }

    private class TimedValue<T> {
        public final T value;
        public final long timeStamp;

        private TimedValue(T value, long timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }
    }

    /**
     * The first vector fixes the length; later ones of another length throw
     * IllegalArgumentException through Throw.
     */
    public void add(float [] item, long timeStamp) {
        if( vectorSize == 0)
            vectorSize = item.length;
        else if( item.length != vectorSize)
            Throw.ArgumentException("Invalid input vector size.");

        // The copy keeps buffered values unaffected if the caller reuses its array.
        float [] val = new float [item.length]; // make immutable copy
        System.arraycopy(item, 0, val, 0, item.length);

        vectorSize = val.length;
        lastTime = timeStamp;

        buffer.push(new TimedValue<float[]>(val, timeStamp));

        this.item = val;
    }

    public float[] getValue () {
        // Before any add, vectorSize is 0 and an empty array is returned.
        float [] result = new float[vectorSize];
        Iterator<TimedValue<float []>> it = buffer.iterator();

        // This local only records whether any entry was seen.
        Long lastTime = null;
        while( it.hasNext() )
        {
            TimedValue<float[]> vector = it.next();
            for(int i = 0; i < vector.value.length; i ++)
                result[i] += vector.value[i];
            lastTime = vector.timeStamp;
        }

        // With no entries the sums stay zero and no division by zero occurs.
        if(lastTime != null) {
            int count = buffer.size();
            for(int i = 0; i < result.length; i ++)
                result[i] /= count;
        }

        return result;
    }
}
