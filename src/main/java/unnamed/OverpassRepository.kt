/*
 * Builds an Overpass QL query from a PoiSearchParams, posts it through a Retrofit service and
 * turns the reply into an OverpassSearchResult. The service is created once per instance, and
 * getInstance keeps a single instance. searchPois is the suspending entry point. search wraps it
 * in a CompletableFuture for Java callers. buildQuery can be called on its own to inspect the
 * query text.
 */
package unnamed

import com.obdera.oruxmaps.data.api.OverpassApi
import com.obdera.oruxmaps.data.overpass.OverpassResponse
import com.obdera.oruxmaps.data.overpass.OverpassSearchResult
import com.obdera.oruxmaps.data.overpass.PoiSearchParams
import com.obdera.oruxmaps.data.overpass.PointOfInterest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.cancellation.CancellationException

/**
 * Searches points of interest in a bounding box with the Overpass API: nodes whose tags match the
 * chosen categories (as values of the usual POI keys) and, when given, whose name contains the
 * text. The server address can be changed with the setting service_url_overpass.
 */
class OverpassRepository private constructor() {

    /**
     * The base URL comes from ServiceUrls under "overpass", with BASE_URL as the fallback.
     */
    private val api: OverpassApi = Retrofit.Builder()
        .baseUrl(ServiceUrls.get("overpass", BASE_URL))
        .client(HttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OverpassApi::class.java)

    /** The Overpass QL query for the parameters. */
    fun buildQuery(params: PoiSearchParams): String {
        // Locale.US keeps the decimal point, since a comma decimal separator would break the list.
        // South 47.1, west 8.2, north 47.3, east 8.6 gives
        // "47.100000,8.200000,47.300000,8.600000".
        val bbox = String.format(
            Locale.US, "%.6f,%.6f,%.6f,%.6f",
            params.southLatitude, params.westLongitude, params.northLatitude, params.eastLongitude
        )
        // The text is trimmed and its regex metacharacters are escaped. Backslashes and quotes are
        // then escaped again for the quoted QL string, and ",i" makes the match case-insensitive.
        // Blank text adds no name filter.
        val nameFilter = if (params.textQuery.isNotBlank())
            "[\"name\"~\"${params.textQuery.trim().replace(Regex("[\\\\^$.|?*+()\\[\\]{}]"), "\\\\$0").replace("\\", "\\\\").replace("\"", "\\\"")}\",i]" else ""
        // Opens a union of statements; the call at 280 closes it.
        val sb = StringBuilder("[out:json][timeout:25];(")
        if (params.categories.isEmpty()) {
            // With no categories, any node that has a name tag matches.
            sb.append("node[\"name\"]").append(nameFilter).append("(").append(bbox).append(");")
        } else {
            // The categories are joined with "|" into one alternation. Anchored by ^( )$, each
            // must equal the whole tag value.
            val values = params.categories.joinToString("|") { Regex.escape(it).removePrefix("\\Q").removeSuffix("\\E") }
            // One clause per key, so two categories still give six node clauses, one for each of
            // the six keys.
            for (key in POI_KEYS) {
                sb.append("node[\"").append(key).append("\"~\"^(").append(values).append(")$\"]")
                    .append(nameFilter).append("(").append(bbox).append(");")
            }
        }
        // The server's output is capped at maxResults; searchPois caps again after removing
        // duplicates.
        sb.append(");out body ").append(params.maxResults).append(";")
        return sb.toString()
    }

    private suspend fun query(data: String): Response<OverpassResponse> = api.query(data)

    suspend fun searchPois(params: PoiSearchParams): OverpassSearchResult {
        return try {
            val response = query(buildQuery(params))
            val body = response.body()
            // The HTTP status is checked before the body, so a failed call never reaches the
            // parsing step.
            if (!response.isSuccessful) {
                OverpassSearchResult.Error("Server error: ${response.code()}")
            } else if (body == null) {
                OverpassSearchResult.Error("Empty response!")
            } else {
                // Elements that fromOverpassElement rejects are dropped. Duplicate ids keep their
                // first element.
                val pois = body.elements.mapNotNull { PointOfInterest.fromOverpassElement(it) }
                    .distinctBy { it.id }
                    .take(params.maxResults)
                OverpassSearchResult.Success(pois)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            OverpassSearchResult.Error("Connect error: ${e.message}", e)
        }
    }

    /** searchPois for Java callers: the search runs in scope and completes the future. */
    fun search(params: PoiSearchParams, scope: CoroutineScope): CompletableFuture<OverpassSearchResult> =
        scope.future { searchPois(params) }

    companion object {
        const val BASE_URL = "https://overpass-api.de/api/"
        private val POI_KEYS = listOf("amenity", "shop", "tourism", "leisure", "historic", "natural")

        @Volatile
        private var instance: OverpassRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside the lock stops a second instance.
         */
        @JvmStatic
        fun getInstance(): OverpassRepository =
            instance ?: synchronized(this) { instance ?: OverpassRepository().also { instance = it } }
    }
}
