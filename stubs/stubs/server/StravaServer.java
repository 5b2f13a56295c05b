/*
 * Stand-in server for Strava's OAuth: GET /oauth/authorize (client_id, redirect_uri,
 * response_type=code) signs in the athlete set in signedIn, as a user approving in the browser
 * would, and redirects (302) to redirect_uri?code=..; POST /oauth/token exchanges a code
 * (grant_type authorization_code, each code once) or a refresh token (grant_type refresh_token)
 * for a new access token, refresh token, expires_at (now + 6 h) and the athlete; POST
 * /oauth/deauthorize revokes the Bearer token. An unknown client, secret, code or token gets
 * 400/401 with Strava's JSON error. Runs on 127.0.0.1 on a free port; point the
 * "service_url_strava" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StravaServer extends LocalServer {

	/** client id -> client secret */
	public final Map<String, String> clients = new HashMap<>();
	/** "First Last" of the athlete who approves the next authorization. */
	public String signedIn;
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();

	public StravaServer() throws IOException {
		super("/oauth/");
	}

	public String url() {
		return address();
	}

	/** The access tokens now valid. */
	public synchronized Set<String> validTokens() {
		return new HashSet<>(accessTokens.keySet());
	}

	@Override
	protected synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p, StandardCharsets.UTF_8);
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p, StandardCharsets.UTF_8);
		if (path.equals("/oauth/authorize")) {
			if (!clients.containsKey(p.get("client_id")) || p.get("redirect_uri") == null || !"code".equals(p.get("response_type"))) {
				error(ex, 400, "client_id or redirect_uri invalid");
				return;
			}
			if (signedIn == null) {
				error(ex, 401, "not signed in");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, signedIn);
			String sep = p.get("redirect_uri").contains("?") ? "&" : "?";
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + sep + "state=&code=" + code + "&scope=" + URLEncoder.encode(String.valueOf(p.get("scope")), "UTF-8"));
			send(ex, 302, null, null);
		} else if (path.equals("/oauth/token")) {
			String secret = clients.get(p.get("client_id"));
			if (secret == null || !secret.equals(p.get("client_secret"))) {
				error(ex, 401, "client_id or client_secret invalid");
				return;
			}
			String athlete;
			if ("authorization_code".equals(p.get("grant_type"))) {
				athlete = codes.remove(String.valueOf(p.get("code")));
			} else if ("refresh_token".equals(p.get("grant_type"))) {
				athlete = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
			} else {
				athlete = null;
			}
			if (athlete == null) {
				error(ex, 400, "code or refresh_token invalid");
				return;
			}
			accessTokens.values().remove(athlete);
			String access = UUID.randomUUID().toString();
			String refresh = UUID.randomUUID().toString();
			accessTokens.put(access, athlete);
			refreshTokens.put(refresh, athlete);
			String[] name = athlete.split(" ", 2);
			long expiresAt = System.currentTimeMillis() / 1000 + 6 * 3600;
			send(ex, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
					+ "\",\"expires_at\":" + expiresAt + ",\"expires_in\":21600,\"athlete\":{\"firstname\":\"" + name[0]
					+ "\",\"lastname\":\"" + (name.length > 1 ? name[1] : "") + "\"}}");
		} else if (path.equals("/oauth/deauthorize")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : p.get("access_token");
			if (token == null || accessTokens.remove(token) == null) {
				error(ex, 401, "access_token invalid");
				return;
			}
			send(ex, 200, "{\"access_token\":\"" + token + "\"}");
		} else {
			error(ex, 404, "not found");
		}
	}

	private static void error(HttpExchange ex, int code, String what) throws IOException {
		send(ex, code, "{\"message\":\"" + (code == 404 ? "Record Not Found" : code == 401 ? "Authorization Error" : "Bad Request")
				+ "\",\"errors\":[{\"resource\":\"Application\",\"field\":\"\",\"code\":\"" + what + "\"}]}");
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
