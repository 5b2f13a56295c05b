package com.obdera.oruxmaps.utilidades;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File helpers of the older track code.
 */
public class FileUtils {

	/** Accepts the track files the readers handle: gpx, kml, kmz and loc, in any case. */
	public static final FilenameFilter filterTracks = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			String n = name.toLowerCase();
			return n.endsWith(".gpx") || n.endsWith(".kml") || n.endsWith(".kmz") || n.endsWith(".loc");
		}
	};
}
