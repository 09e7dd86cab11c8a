/*
 * Lets the activity's sort menu read and change a fragment's item order.
 */
package com.zalreto.gallery;

import com.zalreto.OnlineItemsSortType;

public interface ISortable {
    void setSortOrder(OnlineItemsSortType order);

    OnlineItemsSortType getSortOrder();
}
