/*
 * Computation with no inputs that may throw; the tokenless run calls the abstract overload with
 * CancellationToken.EMPTY.
 */
package com.zalreto.utils.alpha;

import com.zalreto.utils.tasks.CancellationToken;

public abstract class Function<TOut>
{
    public TOut run() throws Exception
    {
        return this.run(CancellationToken.EMPTY);
    }

    public abstract TOut run(CancellationToken cancellationToken) throws Exception;
}
