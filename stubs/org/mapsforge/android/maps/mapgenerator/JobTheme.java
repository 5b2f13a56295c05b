package org.mapsforge.android.maps.mapgenerator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Stand-in for mapsforge 0.3's JobTheme: the render theme XML of a job.
 */
public interface JobTheme extends Serializable {

    InputStream getRenderThemeAsStream() throws FileNotFoundException;
}
