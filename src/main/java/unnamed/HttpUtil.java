/*
 * Static helpers that assemble HTTP requests and clients. The three request builders copy optional
 * header and field lists, in list order, onto a RequestBuilder. Query parameters go into the URL,
 * form fields into a form body, and files plus fields into a multipart form body sent by POST.
 * createClient sets timeouts in milliseconds and, for TLS, installs the platform's default X.509
 * trust manager and host name verifier. When a user name is given it also adds an authenticator
 * that answers with credentials from CredentialsUtil.basic.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpUtil
{
	public static HttpRequest buildUrlRequest(String url, List<? extends Map.Entry<String, String>> headers, List<? extends Map.Entry<String, String>> queryParams)
	{
		// An unparsable URL fails at once with a RuntimeException instead of building a request.
		ParsedUrl u = ParsedUrl.parse(url);
		if (u == null)
			throw new RuntimeException("bad url!");
		ParsedUrl.UrlBuilder bu = u.newBuilder();
		if (queryParams != null)
		{
			for (Map.Entry<String, String> e : queryParams)
				bu.addQueryParameter(e.getKey(), e.getValue());
		}
		// The URL is rebuilt so the added query parameters become part of the string handed to the
		// request builder.
		url = bu.build().toString();
		HttpRequest.RequestBuilder b = new HttpRequest.RequestBuilder().url(url);
		if (headers != null)
		{
			for (Map.Entry<String, String> e : headers)
				b.addHeader(e.getKey(), e.getValue());
		}
		return b.build();
	}

	public static HttpRequest buildMultipartRequest(String url, Map<String, File> files, String mimeType, List<Map.Entry<String, String>> headers, List<Map.Entry<String, String>> formFields) throws UnsupportedEncodingException
	{
		MultipartRequestBody.MultipartBuilder builder = new MultipartRequestBody.MultipartBuilder().setType(MultipartRequestBody.FORM);

		// files must not be null, as it is iterated without a check, and every file part shares
		// the single mimeType.
		for (Map.Entry<String, File> f : files.entrySet())
		{
			File file = f.getValue();
			// The file name is URL-encoded as UTF-8, so for example "my map.gpx" is sent as
			// "my+map.gpx".
			builder.addFilePart(f.getKey(), URLEncoder.encode(file.getName(), "utf-8"), HttpRequestBody.create(file, ContentType.parse(mimeType)));
		}
		if (formFields != null)
		{
			for (Map.Entry<String, String> f : formFields)
				builder.addFormField(f.getKey(), f.getValue());
		}

		MultipartRequestBody body = builder.build();
		HttpRequest.RequestBuilder reqBuilder = new HttpRequest.RequestBuilder()
            .url(url)
            .post(body);

		if (headers != null)
		{
			for (Map.Entry<String, String> entry : headers)
				reqBuilder.addHeader(entry.getKey(), entry.getValue());
		}

		return reqBuilder.build();
	}

	public static HttpRequest buildFormRequest(String url, List<Map.Entry<String, String>> headers, List<Map.Entry<String, String>> formFields)
	{
		FormRequestBody.FormBuilder builder = new FormRequestBody.FormBuilder();
		if (formFields != null)
		{
			for (Map.Entry<String, String> f : formFields)
				builder.add(f.getKey(), f.getValue());
		}

		FormRequestBody body = builder.build();
		HttpRequest.RequestBuilder reqBuilder = new HttpRequest.RequestBuilder()
			.url(url)
			.post(body);

		if (headers != null)
		{
			for (Map.Entry<String, String> entry : headers)
			{
				reqBuilder.addHeader(entry.getKey(), entry.getValue());
			}
		}

		return reqBuilder.build();
	}

	public static HttpClient createClientForUrl(String url, long timeout, long socketTimeout, String user, String password)
	{
		return createClient(url.startsWith("https"), timeout, socketTimeout, user, password);
	}

	public static HttpClient createClient(boolean forceSSL, long timeout, long socketTimeout, String user, String password)
	{
		try
		{
			HttpClient.ClientBuilder builder = new HttpClient.ClientBuilder();
			if (forceSSL)
			{
				// Use the platform's default trust manager to validate certificate chains
				X509TrustManager trustManager = defaultTrustManager();

				// Install the default trust manager
				SSLContext sc = SSLContext.getInstance("SSL");
				// A null key manager array means no client certificate is offered; the default
				// trust manager validates the server chain.
				sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
				builder.sslSocketFactory(sc.getSocketFactory(), trustManager);
				builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));
			}

			// socketTimeout bounds the whole call and each read and write, while timeout bounds
			// only connecting; both are taken as milliseconds.
			builder.callTimeout(socketTimeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(socketTimeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(socketTimeout, TimeUnit.MILLISECONDS);
            builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);

			// A null or empty user name leaves the client without an authenticator, so password is
			// then ignored.
			if (user != null && !user.isEmpty())
			{
				builder.authenticator((route, response) -> authenticate(user, password, route, response));
			}

			return builder.build();
		}
		catch (Exception ex)
		{
			// Any setup failure, such as an unavailable TLS algorithm, is rethrown unchecked with
			// the original as cause.
			throw new RuntimeException(ex);
		}

	}

	private static X509TrustManager defaultTrustManager() throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory load the platform's default trusted
		// certificates.
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
				return (X509TrustManager) tm;
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	// Checks the host name with the platform's default verifier
	public static boolean verifyHostname(String hostname, SSLSession session)
	{
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

    public static HttpRequest authenticate(String user, String password, HttpRoute route, HttpResponse response)
    {
        // A failed request that already carried an Authorization header gets null, so the same
        // credentials are not added again and the challenge is given up.
        if (response.request().header("Authorization") != null)
            return null;
        String userAuth = CredentialsUtil.basic(user, password);
		return response.request().newBuilder()
			.setHeader("Authorization", userAuth)
			.build();
    }
}
