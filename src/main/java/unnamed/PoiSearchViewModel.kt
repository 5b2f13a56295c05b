/*
 * Holds the state of a point-of-interest search screen as observable data: the current result, the
 * last structured search parameters, the user's location, a search mode and a category list. Each
 * private holder is exposed only as read-only LiveData. Both search methods run in viewModelScope
 * and publish Loading first. When the search succeeds and a location has been set, they put a
 * distance on a copy of each result and sort the results nearest first; otherwise they pass the
 * outcome through unchanged. Call setLocation before searching to get distances, and call
 * loadCategories with a context to fill the category list.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdera.oruxmapsbeta.R
import com.obdera.oruxmaps.data.api.PlaceSearchClient
import com.obdera.oruxmaps.data.overpass.OverpassSearchResult
import com.obdera.oruxmaps.data.overpass.PoiSearchParams
import kotlinx.coroutines.launch

class PoiSearchViewModel : ViewModel() {
    private val overpassRepository = OverpassRepository.getInstance()
    private val overpassApi = PlaceSearchClient.instance

    /**
     * Null before any search and after clearResults, Loading while a search runs, then whatever
     * outcome the last search to finish published.
     */
    private val _results = RssLiveData<OverpassSearchResult?>()
    val results: LiveData<OverpassSearchResult?> = _results

    private val _categories = RssLiveData<List<CategoryGroup>?>()
    val categories: LiveData<List<CategoryGroup>?> = _categories

    /**
     * Only searchPois sets this, so after searchPoisByQuery it still holds the parameters of the
     * earlier structured search.
     */
    private val _searchParams = RssLiveData<PoiSearchParams?>()
    val searchParams: LiveData<PoiSearchParams?> = _searchParams

    private val _location = RssLiveData<GeoPoint?>()
    val location: LiveData<GeoPoint?> = _location

    /**
     * Starts as POINT_RADIUS. No method here reads it back; it is only stored for observers.
     */
    private val _mode = RssLiveData<SearchMode>(SearchMode.POINT_RADIUS)
    val mode: LiveData<SearchMode> = _mode

    fun setMode(mode: SearchMode) {
        _mode.value = mode
    }

    /**
     * Display names are resolved through the given context, so they follow its current locale,
     * while keys, icons and search terms are fixed strings. Calling this again builds and
     * publishes a whole new list in place of the old one.
     */
    fun loadCategories(context: Context) {
        val foodName = context.getString(R.string.addons_food)
        val accommodationName = context.getString(R.string.addons_accommodation)
        val healthName = context.getString(R.string.addons_health)
        val shopName = context.getString(R.string.addons_shop)
        val fuelName = context.getString(R.string.addons_fuel)
        val bankName = context.getString(R.string.addons_bank)
        val tourismName = context.getString(R.string.addons_tourism)
        val parkingName = context.getString(R.string.addons_parking)
        val schoolName = context.getString(R.string.addons_school)
        val leisureName = context.getString(R.string.addons_leisure)
        val natureName = context.getString(R.string.addons_nature)
        val cyclingName = context.getString(R.string.addons_cycling)
        val hikingName = context.getString(R.string.addons_hiking)
        val emergencyName = context.getString(R.string.addons_emergency)
        val fastFoodName = context.getString(R.string.addons_fast_food)
        val cafeName = context.getString(R.string.addons_cafe)
        val barName = context.getString(R.string.addons_bar)
        val hotelName = context.getString(R.string.addons_hotel)
        val hostelName = context.getString(R.string.addons_hostel)
        val campingName = context.getString(R.string.addons_camping)
        val hospitalName = context.getString(R.string.addons_hospital)
        val pharmacyName = context.getString(R.string.addons_pharmacy)
        val dentistName = context.getString(R.string.addons_dentist)
        val museumName = context.getString(R.string.addons_museum)
        val viewpointName = context.getString(R.string.addons_viewpoint)
        val monumentName = context.getString(R.string.addons_monument)
        val cinemaName = context.getString(R.string.addons_cinema)
        val sportsName = context.getString(R.string.addons_sports)
        val parkName = context.getString(R.string.addons_park)
        val peakName = context.getString(R.string.addons_peak)
        val waterName = context.getString(R.string.addons_water)
        val beachName = context.getString(R.string.addons_beach)
        val supermarketName = context.getString(R.string.addons_supermarket)
        val mallName = context.getString(R.string.addons_mall)
        val clothesName = context.getString(R.string.addons_clothes)

        // Fourteen groups: the first seven each have three subcategories, and the last seven have
        // none, so only their comma-separated defaultTerms describe them.
        val categoryGroups = listOf(
            CategoryGroup(
                key = "food",
                name = foodName,
                icon = "🍽️",
                defaultTerms = "restaurant,food",
                subcategories = listOf(
                    PoiSubcategory("fast_food", fastFoodName, "fast_food,burger,pizza", "restaurant"),
                    PoiSubcategory("cafe", cafeName, "cafe,coffee,bakery", "restaurant"),
                    PoiSubcategory("bar", barName, "bar,pub,nightclub", "restaurant")
                )
            ),
            CategoryGroup(
                key = "accommodation",
                name = accommodationName,
                icon = "🏨",
                defaultTerms = "hotel,accommodation",
                subcategories = listOf(
                    PoiSubcategory("hotel", hotelName, "hotel", "hotel"),
                    PoiSubcategory("hostel", hostelName, "hostel,guest_house", "hotel"),
                    PoiSubcategory("camping", campingName, "camp_site,caravan_site", "hotel")
                )
            ),
            CategoryGroup(
                key = "health",
                name = healthName,
                icon = "🏥",
                defaultTerms = "hospital,health",
                subcategories = listOf(
                    PoiSubcategory("hospital", hospitalName, "hospital", "hospital"),
                    PoiSubcategory("pharmacy", pharmacyName, "pharmacy", "hospital"),
                    PoiSubcategory("dentist", dentistName, "dentist", "hospital")
                )
            ),
            CategoryGroup(
                key = "tourism",
                name = tourismName,
                icon = "🎰",
                defaultTerms = "tourism,tourist",
                subcategories = listOf(
                    PoiSubcategory("museum", museumName, "museum,gallery", "tourism"),
                    PoiSubcategory("viewpoint", viewpointName, "viewpoint,attraction", "tourism"),
                    PoiSubcategory("monument", monumentName, "monument,memorial,historic", "tourism")
                )
            ),
            CategoryGroup(
                key = "leisure",
                name = leisureName,
                icon = "🎳",
                defaultTerms = "leisure,entertainment",
                subcategories = listOf(
                    PoiSubcategory("cinema", cinemaName, "cinema,theatre", "leisure"),
                    PoiSubcategory("sports", sportsName, "sports_centre,stadium,pitch", "leisure"),
                    PoiSubcategory("park", parkName, "park,playground", "leisure")
                )
            ),
            CategoryGroup(
                key = "nature",
                name = natureName,
                icon = "🌳",
                defaultTerms = "nature,natural",
                subcategories = listOf(
                    PoiSubcategory("peak", peakName, "peak,volcano", "nature"),
                    PoiSubcategory("water", waterName, "water,lake,river,waterfall", "nature"),
                    PoiSubcategory("beach", beachName, "beach,coastline", "nature")
                )
            ),
            CategoryGroup(
                key = "shop",
                name = shopName,
                icon = "🏬",
                defaultTerms = "shop,shopping",
                subcategories = listOf(
                    PoiSubcategory("supermarket", supermarketName, "supermarket,convenience", "shop"),
                    PoiSubcategory("mall", mallName, "mall,department_store", "shop"),
                    PoiSubcategory("clothes", clothesName, "clothes,shoes,fashion", "shop")
                )
            ),
            CategoryGroup(
                key = "fuel",
                name = fuelName,
                icon = "⛽",
                defaultTerms = "gas,fuel"
            ),
            CategoryGroup(
                key = "bank",
                name = bankName,
                icon = "🏦",
                defaultTerms = "bank,atm"
            ),
            CategoryGroup(
                key = "parking",
                name = parkingName,
                icon = "🅿️",
                defaultTerms = "parking"
            ),
            CategoryGroup(
                key = "school",
                name = schoolName,
                icon = "🏫",
                defaultTerms = "school,education"
            ),
            CategoryGroup(
                key = "cycling",
                name = cyclingName,
                icon = "🚴",
                defaultTerms = "cycling,bicycle,bike"
            ),
            CategoryGroup(
                key = "hiking",
                name = hikingName,
                icon = "🥾",
                defaultTerms = "hiking,trail,path,route"
            ),
            CategoryGroup(
                key = "emergency",
                name = emergencyName,
                icon = "📞",
                defaultTerms = "emergency"
            )
        )
        // Assigning replaces the previous list outright; nothing is merged.
        _categories.value = categoryGroups
    }


    /**
     * Only stores the point. Results already published keep their old distances until the next
     * search completes.
     */
    fun setLocation(latitude: Double, longitude: Double) {
        _location.value = GeoPoint(latitude, longitude)
    }

    /**
     * Each call starts an independent coroutine, so if two searches overlap, whichever finishes
     * last sets the final results value.
     */
    fun searchPois(params: PoiSearchParams) {
        viewModelScope.launch {
            // Loading is set before the search starts so observers can show progress instead of
            // stale results.
            _results.value = OverpassSearchResult.Loading
            // The parameters are published at the start, before the outcome is known, so they
            // reflect the search in progress even if it fails.
            _searchParams.value = params

            val result = overpassRepository.searchPois(params)

            // The location is read only after the search returns, so a location set while the
            // search was running is the one used.
            val currentLocation = _location.value
            // A failed result, or any search made before setLocation, is published as is, with no
            // distances and in the order it came back.
            if (result is OverpassSearchResult.Success && currentLocation != null) {
                val updatedPois = result.pois.map { poi ->
                    val distance = GeoMath.distance(
                        currentLocation.lat,
                        currentLocation.lon,
                        poi.latitude,
                        poi.longitude
                    )
                    // The distance from GeoMath is passed through DistanceConverter.convert and
                    // assigned with apply to the object returned by copy(), not to the poi taken
                    // from the result.
                    poi.copy().apply { this.distance = DistanceConverter.convert(distance) }
                }
                // Sorts in ascending order of distance, and sortedWith is stable, so points with
                // equal distances keep their search order. For example, distances 3, 1, 2 come out
                // as 1, 2, 3. If distance is nullable, compareValues puts null values first.
                val sortedPois = updatedPois.sortedWith(SearchDistanceComparator())
                // The sorted list is wrapped in a new Success, not written back into the
                // repository's result.
                _results.value = OverpassSearchResult.Success(sortedPois)
            } else {
                _results.value = result
            }
        }
    }

    /**
     * The free-text query, category keys and radius go to the place search client as one
     * SearchRequest. Unlike searchPois, this does not update searchParams.
     */
    fun searchPoisByQuery(query: String, categories: List<String>, radius: Int) {
        viewModelScope.launch {
            _results.value = OverpassSearchResult.Loading
            val searchQuery = SearchRequest(query, categories, radius)
            // This goes through the client, not the repository, but the same result type lets the
            // rest match searchPois step by step.
            val result = overpassApi.searchPlaces(searchQuery)

            // Read after the call returns, for the same reason as in searchPois.
            val currentLocation = _location.value
            if (result is OverpassSearchResult.Success && currentLocation != null) {
                val updatedPois = result.pois.map { poi ->
                    val distance = GeoMath.distance(
                        currentLocation.lat,
                        currentLocation.lon,
                        poi.latitude,
                        poi.longitude
                    )
                    poi.copy().apply { this.distance = DistanceConverter.convert(distance) }
                }
                // QueryDistanceComparator compares distance exactly as SearchDistanceComparator
                // does, so both search paths give the same order.
                val sortedPois = updatedPois.sortedWith(QueryDistanceComparator())
                _results.value = OverpassSearchResult.Success(sortedPois)
            } else {
                // On failure, or when no location is set, the client's result is published
                // unchanged.
                _results.value = result
            }
        }
    }

    /**
     * Resets results to null, which is not the same as Loading, so observers can tell "no search"
     * apart from "searching". Location, mode and categories are left as they are.
     */
    fun clearResults() {
        _results.value = null
        _searchParams.value = null
    }
}
