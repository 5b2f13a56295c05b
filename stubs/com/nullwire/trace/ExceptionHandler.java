// Stand-in for the crash-report uploader (com.nullwire.trace): ExceptionHandler. register() installs a
// handler that writes each uncaught exception's stack trace to a file in the app's files folder, and
// tells whether earlier reports are kept. Nothing is uploaded: the reports are kept for the app, which
// reads them through getNvps() and clears them with setNvps(null).
package com.nullwire.trace;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExceptionHandler {
	private static final String SUFFIX = ".stacktrace";
	private static File dir;
	private static String url;
	private static List<NameValuePair> nvps;

	/**
	 * Installs the handler. Returns true when reports of earlier crashes are kept.
	 * @param url address the reports are meant for; kept only, nothing is sent
	 */
	public static boolean register(Context context, String url) {
		ExceptionHandler.url = url;
		dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof Keeper)) {
			Thread.setDefaultUncaughtExceptionHandler(new Keeper(previous));
		}
		nvps = readReports();
		return nvps != null;
	}

	public static List<NameValuePair> getNvps() {
		return nvps;
	}

	/** Sets the kept reports; null clears them, files included. */
	public static void setNvps(List<NameValuePair> list) {
		nvps = list;
		if (list == null && dir != null) {
			File[] files = dir.listFiles();
			if (files != null) for (File f : files) if (f.getName().endsWith(SUFFIX)) f.delete();
		}
	}

	private static List<NameValuePair> readReports() {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (File f : files) {
			if (!f.getName().endsWith(SUFFIX)) continue;
			try (FileInputStream in = new FileInputStream(f)) {
				byte[] b = new byte[(int) f.length()];
				int n = 0;
				while (n < b.length) {
					int r = in.read(b, n, b.length - n);
					if (r < 0) break;
					n += r;
				}
				list.add(new BasicNameValuePair("stacktrace", new String(b, 0, n, "UTF-8")));
			} catch (Exception ignored) {
			}
		}
		return list.isEmpty() ? null : list;
	}

	private static class Keeper implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		Keeper(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			try {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				File f = new File(dir, System.currentTimeMillis() + SUFFIX);
				try (FileOutputStream out = new FileOutputStream(f)) {
					out.write(sw.toString().getBytes("UTF-8"));
				}
			} catch (Exception ignored) {
			}
			if (previous != null) previous.uncaughtException(t, e);
		}
	}
}
