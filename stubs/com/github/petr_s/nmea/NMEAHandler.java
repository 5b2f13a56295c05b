// Stand-in for the petr-s NMEA library (com.github.petr_s.nmea): NMEAHandler, the handler the
// parser reports to.
package com.github.petr_s.nmea;

public interface NMEAHandler {

	/** A fix (or a no-fix report) was read from a GGA sentence, with the last RMC position data. */
	void onLocation(MyLocation location);

	/** The fix data of a GGA sentence, before its location. */
	void onGga(NMEAParser.c_2 gga);

	/** A sentence the parser doesn't read. */
	void onUnrecognized(String sentence);

	/** A sentence whose checksum doesn't match (only while checksums are required). */
	void onBadChecksum(int expected, int actual);
}
