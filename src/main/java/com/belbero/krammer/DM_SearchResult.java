package com.belbero.krammer;

import java.util.List;

/**
 * Geocoding reply; results is empty or null when nothing matches.
 */
class DM_SearchResult {
    List<SearchItem> results;
}
