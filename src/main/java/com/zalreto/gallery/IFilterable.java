/*
 * Lets the activity's type menu read and set a fragment's item filter.
 */
package com.zalreto.gallery;

import com.zalreto.OnlineItemType;

public interface IFilterable {
    void setFilter(OnlineItemType type);


    OnlineItemType getFilter();
}
