package com.obdera.oruxmaps.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapDownloaderImgMT;
import com.obdera.oruxmaps.mapas.MapDownloaderInterface;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.utilidades.MapaReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A Garmin IMG map is read by MapaReader and its tiles are drawn by the loader the map gets:
 * a polygon of the RGN subfile comes out in the colour its TYP subfile gives its type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgMapTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** 0xCC3366, opaque. */
	private static final int TYP_COLOUR = 0xFFCC3366;
	private static final int WOODS = 0x50;
	/** The map's centre and half extent in Garmin map units (2^24 = 360 degrees), its level's bits. */
	private static final int LON_C = 95232, LAT_C = 1912832, HALF = 4096, BITS = 22;

	@Test
	public void polygonOfAnImgMapIsDrawnInItsTypColour() throws Exception {
		((Aplicacion) RuntimeEnvironment.getApplication()).waitForStartup();
		File img = folder.newFile("woods.img");
		Files.write(img.toPath(), img("WOODS", tre(), rgn(), typ()));

		MapaRaiz map = MapaReader.extrae(img, MapaReader.TIPO_MAPAS.IMG);
		assertNotNull(map);
		map.initTranslator(false);
		Mapa layer = map.capasMapa[0];
		MapDownloaderInterface loader = map.getDownloader();
		assertTrue(loader instanceof MapDownloaderImgMT);
		assertTrue(loader.openSource(map.dirMap));
		try {
			// the square spans 3/8 of the map's half extent around the centre: one tile holds its
			// north-west corner, a point inside it and one outside
			int[] in = pixel(layer, LAT_C + HALF / 4, LON_C - HALF / 4);
			int[] out = pixel(layer, LAT_C + HALF * 7 / 16, LON_C - HALF * 7 / 16);
			int tx = in[0] / layer.anchoImagen, ty = in[1] / layer.altoImagen;
			assertEquals(tx, out[0] / layer.anchoImagen);
			assertEquals(ty, out[1] / layer.altoImagen);
			Bitmap tile = tile(loader, layer, tx, ty);
			assertEquals(TYP_COLOUR, tile.getPixel(in[0] - tx * layer.anchoImagen, in[1] - ty * layer.altoImagen));
			int outside = tile.getPixel(out[0] - tx * layer.anchoImagen, out[1] - ty * layer.altoImagen);
			assertNotEquals(TYP_COLOUR, outside);
			assertEquals(0xFF, outside >>> 24);
		} finally {
			loader.closeSource();
		}
	}

	/** The layer's pixel of a point given in map units. */
	private static int[] pixel(Mapa layer, int lat, int lon) {
		return layer.traductor.LatLonToXY(lat * 360d / (1 << 24), lon * 360d / (1 << 24), new int[2]);
	}

	/** The tile the loader draws. */
	private static Bitmap tile(MapDownloaderInterface loader, Mapa layer, int tx, int ty) throws Exception {
		Tile tile = loader.getTile(layer, new int[][]{{tx}, {ty}}, layer.nivelCapa)[0];
		for (int i = 0; i < 200 && (tile.image == null || tile.estado != Tile.ESTADO.DOWNLOADED); i++) {
			Thread.sleep(50);
		}
		assertNotNull("tile drawn", tile.image);
		return tile.image;
	}

	// ---- a small writer of the Garmin IMG format, just what the test map needs ----

	private static void put16(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	private static void put24(byte[] b, int off, int v) {
		put16(b, off, v);
		b[off + 2] = (byte) (v >> 16);
	}

	private static void put32(byte[] b, int off, int v) {
		put24(b, off, v);
		b[off + 3] = (byte) (v >> 24);
	}

	/** A subfile's common header: length, "GARMIN xxx", unlocked. */
	private static byte[] subfile(String type, int headerLength, int totalLength) {
		byte[] b = new byte[totalLength];
		put16(b, 0, headerLength);
		byte[] name = ("GARMIN " + type).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, b, 2, name.length);
		b[0x0C] = 1;
		put16(b, 0x0E, 2024);
		return b;
	}

	/** TRE: bounds, one level of BITS bits with one subdivision holding polygons. */
	private static byte[] tre() {
		int h = 0x74;
		byte[] b = subfile("TRE", h, h + 4 + 14);
		put24(b, 0x15, LAT_C + HALF);
		put24(b, 0x18, LON_C + HALF);
		put24(b, 0x1B, LAT_C - HALF);
		put24(b, 0x1E, LON_C - HALF);
		put32(b, 0x21, h);
		put32(b, 0x25, 4);
		put32(b, 0x29, h + 4);
		put32(b, 0x2D, 14);
		// level: zoom 0, bits, one subdivision
		b[h + 1] = BITS;
		put16(b, h + 2, 1);
		int s = h + 4, shift = 24 - BITS;
		put24(b, s, 0);
		b[s + 3] = (byte) 0x80;
		put24(b, s + 4, LON_C);
		put24(b, s + 7, LAT_C);
		put16(b, s + 10, 0x8000 | (HALF >> shift));
		put16(b, s + 12, HALF >> shift);
		return b;
	}

	/** RGN: one woods polygon, a square around the map's centre. */
	private static byte[] rgn() {
		int q = (HALF * 3 / 8) >> (24 - BITS);
		byte[] poly = polygon(WOODS, -q, -q, new int[]{2 * q, 0, -2 * q}, new int[]{0, 2 * q, 0});
		byte[] b = subfile("RGN", 0x1D, 0x1D + poly.length);
		put32(b, 0x15, 0x1D);
		put32(b, 0x19, poly.length);
		System.arraycopy(poly, 0, b, 0x1D, poly.length);
		return b;
	}

	/** A polygon record: first point from the centre, the next ones as a bitstream of deltas. */
	private static byte[] polygon(int type, int lon0, int lat0, int[] dx, int[] dy) {
		int[] xs = axis(dx), ys = axis(dy);
		BitWriter bw = new BitWriter();
		for (int[] a : new int[][]{xs, ys}) {
			bw.put(a[2] != 0 ? 1 : 0, 1);
			if (a[2] != 0) bw.put(a[2] < 0 ? 1 : 0, 1);
		}
		for (int i = 0; i < dx.length; i++) {
			bw.put(xs[2] == 0 ? dx[i] : Math.abs(dx[i]), xs[1]);
			bw.put(ys[2] == 0 ? dy[i] : Math.abs(dy[i]), ys[1]);
		}
		byte[] bits = bw.bytes();
		byte[] r = new byte[10 + bits.length];
		r[0] = (byte) type;
		put16(r, 4, lon0);
		put16(r, 6, lat0);
		r[8] = (byte) bits.length;
		r[9] = (byte) (xs[0] | (ys[0] << 4));
		System.arraycopy(bits, 0, r, 10, bits.length);
		return r;
	}

	/** {4-bit base, bits written, sign: 1 all positive, -1 all negative, 0 each delta signed}. */
	private static int[] axis(int[] d) {
		int max = 0;
		boolean pos = true, neg = true;
		for (int v : d) {
			max = Math.max(max, Math.abs(v));
			pos &= v >= 0;
			neg &= v <= 0;
		}
		int sign = pos ? 1 : neg ? -1 : 0;
		int magnitude = Math.max(2, 32 - Integer.numberOfLeadingZeros(max));
		int base = magnitude <= 11 ? magnitude - 2 : (magnitude + 8) / 2;
		int bits = base <= 9 ? base + 2 : 2 * base - 7;
		return new int[]{base, sign == 0 ? bits + 1 : bits, sign};
	}

	private static class BitWriter {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur, n;

		void put(int v, int bits) {
			for (int i = 0; i < bits; i++) {
				cur |= ((v >> i) & 1) << n;
				if (++n == 8) {
					out.write(cur);
					cur = 0;
					n = 0;
				}
			}
		}

		byte[] bytes() {
			if (n > 0) {
				out.write(cur);
				n = 0;
			}
			return out.toByteArray();
		}
	}

	/** TYP: the woods polygon type in one solid colour (stored blue, green, red), first in the draw order. */
	private static byte[] typ() {
		int h = 0x5B;
		byte[] b = subfile("TYP", h, h + 4 + 3 + 5);
		put16(b, 0x15, 1252);
		put32(b, 0x27, h);
		put32(b, 0x2B, 4);
		put16(b, 0x2F, 1);
		put16(b, 0x31, 1);
		// point and line indexes empty; polygon index: one entry of 3 bytes; draw order: one of 5
		put16(b, 0x37, 3);
		put16(b, 0x41, 3);
		put32(b, 0x47, h + 4);
		put16(b, 0x4B, 3);
		put32(b, 0x4D, 3);
		put32(b, 0x51, h + 7);
		put16(b, 0x55, 5);
		put32(b, 0x57, 5);
		b[h] = 0x06;
		b[h + 1] = (byte) TYP_COLOUR;
		b[h + 2] = (byte) (TYP_COLOUR >> 8);
		b[h + 3] = (byte) (TYP_COLOUR >> 16);
		put16(b, h + 4, WOODS << 5);
		b[h + 7] = WOODS;
		return b;
	}

	/** The IMG container: header block, one FAT block a subfile, then each subfile in 512-byte blocks. */
	private static byte[] img(String name, byte[]... subfiles) {
		String[] types = {"TRE", "RGN", "TYP"};
		int block = 512;
		int next = 1 + subfiles.length;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] head = new byte[block * next];
		System.arraycopy("DSKIMG".getBytes(StandardCharsets.US_ASCII), 0, head, 0x10, 6);
		head[0x40] = 1;
		head[0x61] = 9;
		head[0x62] = 0;
		for (int i = 0; i < subfiles.length; i++) {
			int fat = block * (1 + i);
			head[fat] = 1;
			byte[] n = String.format("%-8s%s", name, types[i]).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(n, 0, head, fat + 1, 11);
			put32(head, fat + 0x0C, subfiles[i].length);
			Arrays.fill(head, fat + 0x20, fat + block, (byte) 0xff);
			int blocks = (subfiles[i].length + block - 1) / block;
			for (int k = 0; k < blocks; k++) {
				put16(head, fat + 0x20 + 2 * k, next + k);
			}
			next += blocks;
			data.write(subfiles[i], 0, subfiles[i].length);
			data.write(new byte[blocks * block - subfiles[i].length], 0, blocks * block - subfiles[i].length);
		}
		byte[] d = data.toByteArray();
		byte[] all = Arrays.copyOf(head, head.length + d.length);
		System.arraycopy(d, 0, all, head.length, d.length);
		return all;
	}
}
