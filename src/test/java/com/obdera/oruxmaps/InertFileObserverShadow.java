package com.obdera.oruxmaps;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;

/**
 * Test-only shadow (registered in robolectric.properties): Robolectric's own FileObserver shadow
 * opens an inotify instance for every observer and never closes it. The app makes two observers
 * at each start (Aplicacion's folder watchers) and the suite starts the app once per test, which
 * goes past the per-user limit of 128 inotify instances. No test is about folder watching, so
 * here observers watch nothing.
 */
@Implements(FileObserver.class)
public class InertFileObserverShadow {

	@Implementation
	protected void __constructor__(String path, int mask) {
	}

	@Implementation
	protected void __constructor__(File file, int mask) {
	}

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
	}

	@Implementation
	protected void startWatching() {
	}

	@Implementation
	protected void stopWatching() {
	}
}
