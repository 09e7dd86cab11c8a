/*
 * Two-input computation; subclasses implement only the token overload, which the plain run(arg1,
 * arg2) calls with CancellationToken.EMPTY.
 */
package com.zalreto.utils.alpha;

import com.zalreto.utils.tasks.CancellationToken;

public abstract class Function2<TOut, TIn1, TIn2>
{
    public TOut run(TIn1 arg1, TIn2 arg2)
    {
        return this.run(arg1, arg2, CancellationToken.EMPTY);
    }

    public abstract TOut run(TIn1 arg1, TIn2 arg2, CancellationToken cancellationToken);
}
