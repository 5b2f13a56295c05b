/*
 * Client for a search-and-rescue web service that posts form or multipart requests carrying a "do"
 * action plus credentials, and turns each reply into a boolean, string array, search or track
 * through a ResponseHandler. Every call goes through send, which appends the key parameter,
 * resolves the server address and reports failures only through onError. Each handler built here
 * ignores onError, so callers just see null. syncSearch chains several calls in a fixed order to
 * push an owned search: export, disable teams, upload the search, upload each session's team list,
 * then mark the search synced in the local database.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeam;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SarWebApi {

    private final static String URL = "https://tracking.example/multitracking4_old/app/index.php";

    /** The SAR web service: the preference "sar_server_url" (of the current profile) when set, else URL. */
    public static String serverUrl() {
        String url = PreferenceStore.getPreferences(PreferenceStore.resolve(Aplicacion.instance.config.placeholder))
                .getString("sar_server_url", null);
        return url == null || url.trim().isEmpty() ? URL : url.trim();
    }

    /**
     * Turns a response into the caller's result; onError receives the codes that send uses on
     * failure.
     */
    public interface ResponseHandler {
        void onError(int err);
        Object parse(HttpResponse response);
    }

    /**
     * Returns whatever the handler parses, or null after calling onError with 99 when the request
     * cannot be built, 100 when executing or parsing throws, and 98 when the response has no body.
     * A null files map sends a form request; otherwise a multipart request with the given content
     * type is sent.
     */
    public static Object send(List params, Map files, String type, ResponseHandler responseHandler) {
        // Appends to the caller's list, so the list must be mutable, as the one built by params
        // is.
        params.add(new MapStringEntry("key", "YOUR_API_KEY"));
        final String URL = serverUrl();
        HttpClient client = HttpUtil.createClientForUrl(URL, 15000L, 300000L, null, null);
        HttpRequest req;
        try {
            if (files == null)
                req = HttpUtil.buildFormRequest(URL, null, params);
            else
                req = HttpUtil.buildMultipartRequest(URL, files, type, null, params);
        } catch (Exception e) {
            responseHandler.onError(99);
            return null;
        }
        // The response is closed when this block exits, so parse must finish reading the body
        // before it returns.
        try (HttpResponse res = client.newCall(req).execute()) {
            if (res.body() != null)
                return responseHandler.parse(res);
        } catch (Exception e) {
            responseHandler.onError(100);
            return null;
        }
        responseHandler.onError(98);
        return null;
    }

    /**
     * Takes alternating names and values, so the count must be even: params("do", "x", "email", e)
     * gives two entries, do=x and email=e.
     */
    public static List params(String... params){
        List listParams = new ArrayList<>();
        for (int i=0; i<params.length; i++){
            listParams.add(new MapStringEntry(params[i], params[i+1]));
            i++;
        }
        return listParams;
    }
    public static boolean deleteSearch(String email, String password, String uuidSearch){
        ResponseHandler handler = createBooleanHandler();
        Boolean result = (Boolean) send(
                params("do", "delete_search", "email", email, "password", password, "uuid_search", uuidSearch)
                , null, null, handler);
		// A null result from a failed call counts as false.
		return result != null && result;
    }

    public static boolean disableTeams(String email, String password, String uuidSearch){
        ResponseHandler handler = createBooleanHandler();
        Boolean result = (Boolean) send(
                params("do", "disable_teams", "email", email, "password", password, "uuid_search", uuidSearch)
                , null, null, handler);
        return result != null && result;
    }

    /**
     * The reply is cut to the text between its first '{' and its last '}', so extra output around
     * the JSON is tolerated; success means an "error" field equal to 0, and anything else,
     * including a parse failure, gives false.
     */
    public static ResponseHandler createBooleanHandler() {
		return new ResponseHandler() {
			@Override
			public void onError(int err) {}

			@Override
			public Boolean parse(HttpResponse res) {
				try {
					String html = new BufferedReader(new InputStreamReader(res.body().byteStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
					int ini = html.indexOf('{');
					int end = html.lastIndexOf('}');
					JSONObject obj = new JSONObject(html.substring(ini, end + 1));
					return obj.has("error") && obj.getInt("error") == 0;
				} catch (Exception e) {
					return false;
				}
			}
		};
    }

    public static SarSearch getSearch(String email, String password, String uuidSearch, long lastUpdate){
        ResponseHandler handler = createSearchHandler();
        return (SarSearch) send(params("do", "search", "last_update", String.valueOf(lastUpdate)
                        ,"email", email, "password", password, "uuid_search", uuidSearch)
                , null, null, handler);
    }

    public static SarSearch getTeamSearch(String email, String password, String uuidSearch, long lastUpdate){
        ResponseHandler handler = createSearchHandler();
        SarSearch search = (SarSearch) send(params("do", "search_team", "last_update", String.valueOf(lastUpdate)
                        ,"email", email, "password", password, "uuid_search", uuidSearch)
                , null, null, handler);
        // Unlike getSearch, the received search is cleaned for this email as searcher; a failed
        // call returns null untouched.
        if (search != null)
			search.cleanAsSearcher(email);
		return search;
    }

    public static String[] getSearches(String email, String password, long start, long end){
		ResponseHandler handler = createStringArrayHandler();
        return (String[]) send(
                params("do", "searches", "email", email, "password", password, "start_date", String.valueOf(start), "end_date", String.valueOf(end))
                , null, null, handler);
    }

    public static String[] getTeamSearches(String email, String password, long start, long end){
		ResponseHandler handler = createStringArrayHandler();
        return (String[]) send(
                params("do", "searches_team", "email", email, "password", password, "start_date", String.valueOf(start), "end_date", String.valueOf(end))
                , null, null, handler);
    }

    public static Track getPath(String email, String password, String uidSearch, String uidSession, String pathId, long lastUpdate){
        // The saved file is named from the search and session ids, so "s1" and "t2" give
        // "s1t2.kmz", while the request itself identifies the path by pathId.
        ResponseHandler handler = createKmzHandler(uidSearch + uidSession + ".kmz");
        return (Track) send(params("do", "path", "last_update", String.valueOf(lastUpdate), "email", email, "password", password, "path_id", pathId)
                        , null, null, handler);
    }

    public static String[] getPathIds(String email, String password, String uidSearch, String uidSession){
		ResponseHandler handler = createStringArrayHandler();
        return (String[]) send(params("do", "path_ids", "email", email, "password", password, "uuid_search", uidSearch, "uuid_session", uidSession)
                        , null, null, handler);
    }

    public static ResponseHandler createSearchHandler() {
		return new ResponseHandler() {
			@Override
			public void onError(int err) {}

			@Override
			public SarSearch parse(HttpResponse res) {
				try {
					return SarSearchSync.readSearch(null, res.body().byteStream());
				} catch (Exception ignored) {
				}
				return null;
			}
		};
    }

    /**
     * Uses the same JSON extraction as the boolean handler and returns the "res" array as strings
     * when "error" is 0; a missing or nonzero field, an absent array or an exception gives null,
     * and an empty array gives an empty String[].
     */
    public static ResponseHandler createStringArrayHandler() {
		return new ResponseHandler() {
			@Override
			public void onError(int err) {}

			@Override
			public String[] parse(HttpResponse res) {
				try {
					String html = new BufferedReader(new InputStreamReader(res.body().byteStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
					int ini = html.indexOf('{');
					int end = html.lastIndexOf('}');
					JSONObject obj = new JSONObject(html.substring(ini, end + 1));
					if (obj.has("error")) {
						if (obj.getInt("error") == 0) {
							JSONArray array = obj.optJSONArray("res");
							if (array != null) {
								int len = array.length();
								String[] res1 = new String[len];
								for (int i = 0; i < len; i++)
									res1[i] = array.getString(i);
								return res1;
							}
						}
					}
				} catch (Exception ignored) {
				}
				return null;
			}
		};
    }

    public static ResponseHandler createKmzHandler(String kmz) {
		return new ResponseHandler() {
			@Override
			public void onError(int err) {}

			@Override
			public Track parse(HttpResponse res) {
				try {
					// Only a body typed application/vnd.google-earth.kmz is saved and parsed; any
					// other content type, or any exception, yields null.
					MediaType type = res.body().contentType();
					// application/vnd.google-earth.kmz
					if (type != null && "application".equals(type.type()) && "vnd.google-earth.kmz".equals(type.subtype())) {
						// The body is written into the .searches folder under the app directory
						// and then read back from that file for parsing, with a string resource
						// passed as the third argument.
						File file = new File(Aplicacion.instance.config.appDir + ".searches/" + kmz);
						FileUtils.saveStream(res.body().byteStream(), file.getAbsolutePath(), null, 0l);
						return new KmlParser().parseEncryptedKmz(file.getAbsolutePath(),
								new FileInputStream(file), Aplicacion.instance.getString(R.string.o_k));
					}
				} catch (Exception ignored) {
				}
				return null;
			}
		};
    }

    /**
     * Searches are deleted on the server; for any other item, the server copy of its related
     * search or searches is synced again instead.
     */
    public static boolean deleteItem(SarItem item) {
        if (item instanceof SarSearch) {
            Credentials cr = Aplicacion.instance.getAccount();
            return SarWebApi.deleteSearch(cr.email, cr.password, item.getId());
        } else
            return syncItem(item);
    }

    public static boolean syncItem(SarItem item) {
        // get search
        List<String> list = new ArrayList<>();
        // Zones and targets carry their search id, a search uses its own id, and a team maps to
        // the ids from queryTargetsBySearch; any other type leaves the list empty, so true is
        // returned without a call.
        if (item instanceof SarSearch)
            list.add(item.getId());
        else if (item instanceof SarZone)
            list.add(((SarZone)item).getIdSearch());
        else if (item instanceof SarTeam)
            list.addAll(SearchRepository.queryTargetsBySearch(item.getId()));
        else if (item instanceof SarTarget)
            list.add(((SarTarget)item).getIdSearch());
        // Stops at the first search that fails to sync, leaving later ones unsent.
        for (String idSearch : list){
            if (!syncSearch(idSearch))
                return false;
        }
        return true;
    }

    public static boolean updatePath(String email, String password, String team, String uuidSearch, String uuidSession, String kmz, long lastUpdate){
        ResponseHandler handler = createBooleanHandler();
        // The export is uploaded as a multipart part named "kmz".
        HashMap<String, File> files = new HashMap<>();
        files.put("kmz", new File(kmz));
        Boolean result = (Boolean) send(
                params("do", "update_path", "team", team, "last_update", String.valueOf(lastUpdate), "email", email, "password", password, "uuid_search", uuidSearch
                        ,"uuid_session", uuidSession)
                , files, "application/octet-stream", handler);
		return result != null && result;
    }

    public static boolean updateSearch(String email, String password, String uuidSearch, String name, long startDate, long endDate, String kmz, long lastUpdate){
        ResponseHandler handler = createBooleanHandler();
        HashMap<String, File> files = new HashMap<>();
        files.put("kmz", new File(kmz));
        Boolean result = (Boolean)send(
                params("do", "update_search", "last_update", String.valueOf(lastUpdate), "email", email, "password", password, "uuid_search", uuidSearch
                        ,"start_date", String.valueOf(startDate), "end_date", String.valueOf(endDate), "name", name)
                , files, "application/octet-stream", handler);
		return result != null && result;
    }

    public static boolean syncSearch(String uuidSearch){
        // get search
        SarSearch search = SearchRepository.loadSearch(uuidSearch, true, null);
        // Searches that are missing or not owned here are skipped and still report true.
        if (search != null && search.iAmOwner()){
            // export search
            File tempSar = new File(Aplicacion.instance.getCacheDir(), "temp_sar");
            // Export target directory in the app cache; mkdirs does no harm when it already
            // exists.
            tempSar.mkdirs();
            Track t = SarSearchSync.exportSearch(search, tempSar.getAbsolutePath());
            // Fails before any server call when the export produced no file.
            if (t == null || t.getFilePath() == null)
                return false;
            // upload search to server
            Credentials cr = Aplicacion.instance.getAccount();
            // disable all teams
            if (!SarWebApi.disableTeams(cr.email, cr.password, search.getId()))
                return false;
            // Divided by 1000 before use, so 1700000 becomes 1700; the same value is sent to the
            // server and later stored as the sync time.
            long lastUpdate = (search.getLastUpdate()/1000);
            // Teams were disabled just above, before this upload; a failure at either step returns
            // false, leaving later steps undone and the local sync flag unchanged.
            if (!SarWebApi.updateSearch(cr.email, cr.password, search.getId(), search.getName(), search.getStartDate(), search.getEndDate(), t.getFilePath(), lastUpdate))
                return false;
            // update team session teams
            StringBuilder list = new StringBuilder();
            // Each session's team ids are joined with ';' and the trailing separator is removed,
            // so teams a and b give "a;b"; sessions with no team send nothing.
            for (SarSession ses : search.sessions){
                for (SarTeamSession tses : ses.teamSessions)
                    if (tses.getTeam() != null)
                        list.append(tses.getTeam().getId()).append(";");
                if (list.length() > 0) {
                    list.deleteCharAt(list.length() - 1);
                    if (!SarWebApi.updateSessionTeams(cr.email, cr.password, search.getId(), ses.getId(), list.toString()))
                        return false;
                    // A fresh builder keeps this session's teams out of the next session's list.
                    list = new StringBuilder();
                }
            }
            // update sync status
            SarDatabase db = SarDatabase.getInstance();
            // Errors while recording the sync state are ignored, so true is still returned after a
            // successful upload, and the database is closed in every case.
            try{
                db.open();
                db.updateSearchSync(search.getId(), true, lastUpdate);
            } catch (Exception ignored){
            } finally {
                db.close();
            }
        }
        return true;
    }

    public static boolean updateSessionTeams(String email, String password, String uuidSearch, String uuidSession, String list){
        ResponseHandler handler = createBooleanHandler();
        Boolean result = (Boolean) send(
                params("do", "update_session_teams", "email", email, "password", password, "uuid_search", uuidSearch, "uuid_session", uuidSession, "list_teams", list)
                , null, null, handler);
		return result != null && result;
    }


}
