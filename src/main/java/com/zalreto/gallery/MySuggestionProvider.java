/*
 * Search suggestions provider that stores recent queries under a fixed authority, set up in the
 * constructor in DATABASE_MODE_QUERIES mode.
 */
package com.zalreto.gallery;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must match the authority declared for this provider and the one used by whatever saves the
     * queries.
     */
    public final static String AUTHORITY = "com.example.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    protected void setupSuggestions(String authority, int mode) {
        super.setupSuggestions(authority, mode);
    }
}
