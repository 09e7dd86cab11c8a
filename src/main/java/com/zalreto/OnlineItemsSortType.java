/*
 * Sort orders that can be chosen for lists of online items.
 */
package com.zalreto;

public enum OnlineItemsSortType {
	Default,
	Rate,
	Date,
	Name,
	Viewed,
	Discussed,
	Favorites,
	Featured
}
