/*
 * Searches for places through a Nominatim web API and hands back an OverpassSearchResult. The
 * single shared instance builds one Retrofit client with logging, timeouts and a User-Agent
 * header. searchPlaces uses buildQuery and mapCategory to turn a SearchRequest into one free-text
 * query, calls the API, and converts each returned entry into a PointOfInterest with toPlace.
 * Failures come back as Error results, and cancellation is rethrown.
 */
package com.obdera.oruxmaps.data.api

import com.obdera.oruxmaps.data.overpass.OverpassSearchResult
import com.obdera.oruxmaps.data.overpass.PointOfInterest
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.HttpClient
import okhttp3.Interceptor
import okhttp3.Response as HttpResponse
import unnamed.LoggingInterceptor
import unnamed.SearchRequest
import unnamed.ServiceUrls
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

class PlaceSearchClient {

    private val api: NominatimApi

    init {
        val loggingInterceptor = LoggingInterceptor().apply {
            setLevel(LoggingInterceptor.Level.BASIC)
        }

        // Connect time is capped at 30 seconds, and reads and writes at 60 seconds each.
        val client = HttpClient.ClientBuilder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor())
            .build()

        api = Retrofit.Builder()
            .baseUrl(ServiceUrls.get("nominatim_api", "https://nominatim.openstreetmap.org/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(NominatimApi::class.java)
    }

    companion object {
        @Volatile
        private var _instance: PlaceSearchClient? = null
        val instance: PlaceSearchClient
            get() = _instance ?: synchronized(this) {
                _instance ?: PlaceSearchClient().also { this._instance = it }
            }
    }

    /**
     * Строит поисковый запрос для Nominatim
     */
    private fun buildQuery(request: SearchRequest): String {
        // For example, query " pizza place " with categories ["Pizza", "burger", "food"] maps to
        // "fast food", "fast food" and "restaurant". After distinct these become ["fast food",
        // "restaurant"], so the result is "pizza place fast food restaurant".
        val parts = mutableListOf<String>()

        if (request.query().isNotBlank()) {
            parts.add(request.query().trim())
        }

        if (request.categories().isNotEmpty()) {
            val categoryQueries = request.categories()
                .map { mapCategory(it) }
                .filter { it.isNotBlank() }
                .distinct()
            for (category in categoryQueries) {
                // Избегаем дублирования типа "restaurant restaurant"
                if (request.query().isBlank() || !request.query().contains(category, ignoreCase = true)) {
                    parts.add(category)
                }
            }
        }

        // A blank query with no usable categories still searches, using "restaurant".
        return parts.joinToString(" ").trim().ifBlank { "restaurant" }
    }

    /**
     * Matching ignores case, but an unknown category is returned unchanged with its original
     * casing, for example "Zoo" stays "Zoo".
     */
    private fun mapCategory(c: String): String {
        // Мапим категории сервиса в текстовые запросы для Nominatim
        return when (c.lowercase()) {
            "food", "restaurant" -> "restaurant"
            "cafe", "coffee" -> "cafe"
            "bar", "pub", "nightclub" -> "bar"
            "fast_food", "burger", "pizza" -> "fast food"
            "bakery" -> "cafe"
            "accommodation", "hotel" -> "hotel"
            "hostel", "guest_house" -> "hostel"
            "camp_site", "caravan_site" -> "camping"
            "shopping", "shop" -> "shop"
            "clothes", "fashion", "shoes" -> "clothing store"
            "supermarket", "convenience" -> "supermarket"
            "mall", "department_store" -> "shopping mall"
            "leisure", "entertainment" -> "entertainment"
            "cinema", "theatre" -> "cinema"
            "sports_centre", "stadium", "pitch" -> "sports center"
            "playground" -> "park"
            "park" -> "park"
            "nature", "natural" -> "nature"
            "beach", "coastline" -> "beach"
            "lake", "water", "river" -> "lake"
            "parking" -> "parking"
            "bike", "cycling", "bicycle" -> "bicycle"
            "fuel", "gas" -> "gas station"
            "tourism", "tourist" -> "tourist attraction"
            "museum", "gallery" -> "museum"
            "viewpoint", "attraction" -> "viewpoint"
            "historic", "monument", "memorial" -> "monument"
            "health", "hospital" -> "hospital"
            "emergency" -> "emergency"
            "pharmacy" -> "pharmacy"
            "dentist" -> "dentist"
            "education", "school" -> "school"
            "bank", "atm" -> "bank"
            "hiking" -> "trail"
            "peak", "volcano" -> "mountain"
            "waterfall" -> "lake"
            "path", "route", "trail" -> "trail"
            else -> c
        }
    }

    suspend fun searchPlaces(query: SearchRequest): OverpassSearchResult {
        return try {
            val squery = buildQuery(query)
            // This is the device locale's language code, such as "de", passed as the last argument
            // of the search call.
            val language = Locale.getDefault().language

            val response = api.search(
                squery,
                query.limit(), "jsonv2", 1, 1, 1,
                language
            )

            if (response.isSuccessful) {
                // A null body gives an Error, while an empty list gives a Success with no places.
                // A malformed entry makes toPlace throw, and the generic catch below turns that
                // into an Error.
                val places = response.body()?.map { p -> p.toPlace() }
                if (places != null) {
                    // This caps the count at the requested limit even if the server returns more.
                    OverpassSearchResult.Success(places.take(query.limit()))
                } else {
                    OverpassSearchResult.Error("Empty response!")
                }
            } else {
                OverpassSearchResult.Error("Server error: ${response.code()} - ${response.message()}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from building, sending or parsing becomes an Error result, so
            // callers never see it thrown; cancellation is passed on.
            OverpassSearchResult.Error("Connect error: ${e.message}", e)
        }
    }

    /**
     * Interceptor для добавления User-Agent
     */
    private class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): HttpResponse {
            // addHeader appends a value, so a User-Agent set earlier in the chain is kept
            // alongside this one.
            val request = chain.request().newBuilder()
                .addHeader("User-Agent", "OruxMaps")
                .build()
            return chain.proceed(request)
        }
    }
}

/**
 * One entry of a Nominatim (jsonv2) answer, read by Gson as a map, as a point of interest: its
 * name (else the first part of the display name), category and type, position and extra tags.
 */
private fun Any?.toPlace(): PointOfInterest {
    val m = this as Map<*, *>
    val display = m["display_name"]?.toString() ?: ""
    // A missing or blank name falls back to the text before the first comma of display_name, so
    // "Café Central, Herrengasse, Wien" gives "Café Central".
    val name = (m["name"]?.toString()).takeUnless { it.isNullOrBlank() } ?: display.substringBefore(',')
    // jsonv2 answers carry "category", and "class" is read when that key is absent.
    val category = m["category"]?.toString() ?: (m["class"]?.toString() ?: "")
    val type = m["type"]?.toString() ?: ""
    val tags = HashMap<String, String>()
    (m["extratags"] as? Map<*, *>)?.forEach { (k, v) -> if (k != null && v != null) tags[k.toString()] = v.toString() }
    // This tag is written after the extratags, so it overrides an extratag with the same key.
    if (category.isNotEmpty()) tags[category] = type
    return PointOfInterest(
        id = (m["osm_id"] as? Number)?.toLong() ?: (m["place_id"] as? Number)?.toLong() ?: 0L,
        name = name,
        category = category,
        categoryDescription = if (type.isNotEmpty()) "$category: $type" else display,
        latitude = m["lat"].toString().toDouble(),
        longitude = m["lon"].toString().toDouble(),
        tags = tags
    )
}
