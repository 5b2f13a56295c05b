/*
 * Writes minimal JPEGs holding only an APP1 EXIF segment. Importing one with GPS tags should give
 * one track with a waypoint at the decoded position, titled with the file name. One without GPS,
 * or a non-image file, gives no track. Each case also checks the rotation read from the
 * orientation tag: value 6 gives 90 degrees, a non-image gives 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

/** A photo's EXIF position places a waypoint; its EXIF orientation turns the picture. */
@RunWith(RobolectricTestRunner.class)
public class ImageTrackReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A JPEG holding only an EXIF block (big-endian TIFF): orientation 6 and, when gps, the
	 * position 40 deg 24' 36" N, 3 deg 42' 0" W.
	 */
	private static byte[] jpeg(boolean gps) {
		ByteBuffer tiff = ByteBuffer.allocate(140); // big-endian by default
		// TIFF header: MM byte order, magic 42, first directory at offset 8.
		tiff.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
		// Entry count: orientation alone, or orientation plus the GPS pointer.
		tiff.putShort((short) (gps ? 2 : 1));
		// Tag 0x0112, orientation, type SHORT, count 1, with value 6 left-aligned in the four-byte
		// value field.
		tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0);
		// Tag 0x8825, the GPS directory pointer, type LONG. Offset 38 is 8 + 2 + 2 * 12 + 4, just
		// past the first directory.
		if (gps) tiff.putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(38);
		tiff.putInt(0);
		if (gps) {
			// The GPS directory has four entries: latitude ref, latitude, longitude ref and
			// longitude. The two rationals are type 5, three values each, stored at 92 (38 + 2 +
			// 48 + 4) and at 116.
			tiff.position(38);
			tiff.putShort((short) 4);
			tiff.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[]{'N', 0, 0, 0});
			tiff.putShort((short) 2).putShort((short) 5).putInt(3).putInt(92);
			tiff.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[]{'W', 0, 0, 0});
			tiff.putShort((short) 4).putShort((short) 5).putInt(3).putInt(116);
			tiff.putInt(0);
			// 40 + 24/60 + 36/3600 = 40.41 N. Then 3 + 42/60 = 3.7 W, which loads as negative.
			tiff.putInt(40).putInt(1).putInt(24).putInt(1).putInt(36).putInt(1);
			tiff.putInt(3).putInt(1).putInt(42).putInt(1).putInt(0).putInt(1);
		}
		// Without GPS, only the bytes written are kept: 8 + 2 + 12 + 4 = 26.
		int size = gps ? 140 : tiff.position();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xFF);
		out.write(0xD8);
		out.write(0xFF);
		out.write(0xE1);
		// The segment length counts its own two bytes, the six-byte Exif header and the TIFF data.
		int len = 2 + 6 + size;
		out.write(len >> 8);
		out.write(len & 0xFF);
		out.write(new byte[]{'E', 'x', 'i', 'f', 0, 0}, 0, 6);
		out.write(tiff.array(), 0, size);
		out.write(0xFF);
		out.write(0xD9);
		return out.toByteArray();
	}

	@Test
	public void photoPositionBecomesAWaypoint() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File photo = folder.newFile("fountain.jpg");
		Files.write(photo.toPath(), jpeg(true));

		// A photo with a position loads as one track carrying one waypoint.
		ArrayList<Track> tracks = TrackImporter.loadFromFilePath(photo.getPath(), new Track());
		assertEquals(1, tracks.size());
		assertEquals(1, tracks.get(0).getMarkers().size());
		MapOverlayItem wpt = tracks.get(0).getMarkers().get(0);
		assertEquals(40.41, wpt.lat, 1e-6);
		assertEquals(-3.7, wpt.lon, 1e-6);
		assertEquals("fountain.jpg", wpt.getTitle());
		assertEquals(90f, BitmapUtils.readRotation(photo.getPath()), 0f);

		// no position: no waypoint
		File plain = folder.newFile("plain.jpg");
		Files.write(plain.toPath(), jpeg(false));
		assertTrue(TrackImporter.loadFromFilePath(plain.getPath(), new Track()).isEmpty());
		assertEquals(90f, BitmapUtils.readRotation(plain.getPath()), 0f);
		// not a picture
		File text = folder.newFile("note.jpg");
		Files.write(text.toPath(), "hello".getBytes());
		assertTrue(TrackImporter.loadFromFilePath(text.getPath(), new Track()).isEmpty());
		assertEquals(0f, BitmapUtils.readRotation(text.getPath()), 0f);
	}
}
