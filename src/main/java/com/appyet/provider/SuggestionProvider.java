/*
 * Stores recent search query text only, under the authority set in the constructor, which must
 * match the provider's declared authority.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches that the search view suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.placement.papers.hub.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
