/*
 * A POI search is in one of three states: it found results, it failed with a message and an
 * optional cause, or it is still loading.
 */
package com.obdera.oruxmaps.data.overpass

/**
 * Result wrapper for POI search
 */
sealed class OverpassSearchResult {
    data class Success(val pois: List<PointOfInterest>) : OverpassSearchResult()
    data class Error(val message: String, val exception: Throwable? = null) : OverpassSearchResult()
    object Loading : OverpassSearchResult()
}
