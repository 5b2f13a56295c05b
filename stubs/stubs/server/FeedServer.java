/*
 * Stand-in server for the app's news feed: GET /feed/ answers an RSS 2.0 document built from the
 * channel title and the posts given to it, newest first; ?s=word keeps the posts whose title or
 * text holds the word. While down is set, every request gets HTTP 503. Runs on 127.0.0.1 on a
 * free port; point the "service_url_rss" setting at url().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedServer extends LocalServer {

	public static class Post {
		public final String title;
		public final String text;
		public final long time;

		public Post(String title, String text, long time) {
			this.title = title;
			this.text = text;
			this.time = time;
		}
	}

	public String channelTitle = "News";
	public final List<Post> posts = new ArrayList<>();
	public volatile boolean down;

	public FeedServer() throws IOException {
	}

	public String url() {
		return address() + "feed/";
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException {
		if (down || !ex.getRequestURI().getPath().equals("/feed/")) {
			send(ex, down ? 503 : 404, null, null);
			return;
		}
		String q = ex.getRequestURI().getRawQuery();
		String word = q != null && q.startsWith("s=") ? URLDecoder.decode(q.substring(2), "UTF-8").toLowerCase(Locale.ROOT) : null;
		List<Post> list = new ArrayList<>();
		synchronized (posts) {
			for (Post p : posts)
				if (word == null || (p.title + " " + p.text).toLowerCase(Locale.ROOT).contains(word)) list.add(p);
		}
		list.sort((a, b) -> Long.compare(b.time, a.time));
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
		String base = address();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
				.append("<title>").append(esc(channelTitle)).append("</title><link>").append(base).append("</link>")
				.append("<description>").append(esc(channelTitle)).append("</description><language>en</language>");
		if (!list.isEmpty()) sb.append("<lastBuildDate>").append(rfc822.format(new Date(list.get(0).time))).append("</lastBuildDate>");
		for (Post p : list) {
			sb.append("<item><title>").append(esc(p.title)).append("</title><link>").append(base).append("?p=").append(p.time)
					.append("</link><pubDate>").append(rfc822.format(new Date(p.time))).append("</pubDate><description>")
					.append(esc(p.text)).append("</description></item>");
		}
		sb.append("</channel></rss>");
		send(ex, 200, "application/rss+xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
