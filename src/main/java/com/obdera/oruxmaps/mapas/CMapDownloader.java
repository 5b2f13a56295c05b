package com.obdera.oruxmaps.mapas;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * CompeGPS raster maps (.rmap).
 */
public class CMapDownloader {

	/**
	 * The header of an .rmap file: "CompeGPSRasterImage", tile size, the zoom levels (size and tile
	 * counts) and the map information text (calibration) at the end.
	 */
	public static class RmapFile {

		public static class ZoomLevel {
			public int width;
			public int height;
			public int xTiles;
			public int yTiles;
			public long offset;
		}

		public int width;
		public int height;
		public int tileWidth;
		public int tileHeight;
		public ZoomLevel[] zoomLevels;
		public String mapInfo;

		public RmapFile(File f) throws IOException {
			try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
				byte[] magic = new byte[19];
				raf.readFully(magic);
				if (!"CompeGPSRasterImage".equals(new String(magic, "US-ASCII"))) {
					throw new IOException("not an rmap file");
				}
				readInt(raf);
				readInt(raf);
				readInt(raf);
				width = Math.abs(readInt(raf));
				height = Math.abs(readInt(raf));
				readInt(raf);
				readInt(raf);
				tileWidth = readInt(raf);
				tileHeight = readInt(raf);
				long mapDataOffset = readLong(raf);
				readInt(raf);
				int levels = readInt(raf);
				if (levels < 0 || levels > 64) {
					throw new IOException("bad rmap header");
				}
				long[] offsets = new long[levels];
				for (int i = 0; i < levels; i++) offsets[i] = readLong(raf);
				zoomLevels = new ZoomLevel[levels];
				for (int i = 0; i < levels; i++) {
					raf.seek(offsets[i]);
					ZoomLevel z = new ZoomLevel();
					z.offset = offsets[i];
					z.width = Math.abs(readInt(raf));
					z.height = Math.abs(readInt(raf));
					z.xTiles = readInt(raf);
					z.yTiles = readInt(raf);
					zoomLevels[i] = z;
				}
				if (mapDataOffset > 0 && mapDataOffset < raf.length()) {
					raf.seek(mapDataOffset);
					readInt(raf);
					int len = readInt(raf);
					if (len > 0 && len <= raf.length() - raf.getFilePointer()) {
						byte[] b = new byte[len];
						raf.readFully(b);
						mapInfo = new String(b, "ISO-8859-1");
					}
				}
			}
		}

		/**
		 * The image of tile (x, y) of the level (0 the most detailed): the level's tile offsets
		 * follow its header, row by row; a tile is a tag (7: JPEG), its length and its bytes.
		 */
		public byte[] readTile(RandomAccessFile raf, int level, int x, int y) throws IOException {
			ZoomLevel z = zoomLevels[level];
			if (x < 0 || y < 0 || x >= z.xTiles || y >= z.yTiles) return null;
			raf.seek(z.offset + 16 + 8L * (y * z.xTiles + x));
			raf.seek(readLong(raf));
			readInt(raf);
			int len = readInt(raf);
			if (len <= 0 || len > raf.length() - raf.getFilePointer()) return null;
			byte[] b = new byte[len];
			raf.readFully(b);
			return b;
		}

		private static int readInt(RandomAccessFile raf) throws IOException {
			int b0 = raf.read(), b1 = raf.read(), b2 = raf.read(), b3 = raf.read();
			if ((b0 | b1 | b2 | b3) < 0) throw new IOException("end of file");
			return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
		}

		private static long readLong(RandomAccessFile raf) throws IOException {
			long lo = readInt(raf) & 0xffffffffL;
			long hi = readInt(raf) & 0xffffffffL;
			return lo | (hi << 32);
		}
	}
}
