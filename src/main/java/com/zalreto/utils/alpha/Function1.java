/*
 * One-input computation; run(arg) passes CancellationToken.EMPTY to the abstract overload, and
 * neither overload declares checked exceptions.
 */
package com.zalreto.utils.alpha;

import com.zalreto.utils.tasks.CancellationToken;

public abstract class Function1<TOut, TIn>
{
    public TOut run(TIn arg)
    {
        return this.run(arg, CancellationToken.EMPTY);
    }

    public abstract TOut run(TIn arg, CancellationToken cancellationToken);
}
