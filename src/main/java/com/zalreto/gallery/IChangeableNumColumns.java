/*
 * Lets a fragment recompute its grid column count after configuration changes.
 */
package com.zalreto.gallery;

public interface IChangeableNumColumns {
    void setProperNumColumns();
}
