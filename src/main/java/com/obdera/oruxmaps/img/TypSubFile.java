/*
 * Turns a TYP subfile of an img container into point, polygon and line styles registered in
 * ImgConstants. init reads the header: three data section offsets, plus an index offset, record
 * width and total size for points, lines, polygons and draw order, from which the record counts
 * are derived. fullInit must run after init. It reads the draw order into prioridades before
 * readPolygons looks up priorities there, then each reader walks its index records, follows the
 * offset in each record into the data section, and registers a description per type.
 */
package com.obdera.oruxmaps.img;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.free.garminimg.ImgFileBag;
import org.free.garminimg.ImgSubFile;
import org.free.garminimg.utils.CustomPaint;
import org.free.garminimg.utils.ImgConstants;

public class TypSubFile extends ImgSubFile {

	/**
	 * Set by init. Each index section (offsetPOI4, offsetLines5, offsetPoly6) holds fixed-width
	 * records whose trailing bytes are an offset relative to offsetPOI1, offsetLines2 or
	 * offsetPoly3 respectively.
	 */
	private long offsetPOI4;
	private long offsetLines5 ;
	private long offsetPoly6 ;
	private long draworderOffset;
	private long offsetPOI1  ;
	private long offsetPoly3 ;
	private long offsetLines2  ;
	private long numPOI  ;
	private long numLines  ;
	private long numPolys ;
	private long draworderLength;
	private int numBytesLines5  ;
	private int numBytesPoly6;
	private int numBytesDrawOrder;
	private int lengthPOI4;
	private static final String TAG = "oruxmaps -TypSubFile->";
	/**
	 * Maps a type key to its draw-order group, counted from 1; filled by readDrawOrder and read
	 * only by readPolygons.
	 */
	private HashMap<Integer, Integer> prioridades = new HashMap<Integer, Integer>();
	
	public TypSubFile(String filename, String filetype, int fileSize,
			int blocSize, int initialOffset, ImgFileBag fileBag) {
		super(filename, filetype, fileSize, blocSize, initialOffset, fileBag);
	}
	
	
	
	@Override
	public void init() throws IOException {
		ImgSubFile.FileContext context = new ImgSubFile.FileContext();
		superInit(context);

		seek(initialOffset, context);
		readByte(context);
		
		// Header fields are read sequentially from 0x17, so the order and width of these reads
		// must match the file layout exactly.
		seek(initialOffset+0x17, context);
		offsetPOI1 = readUInt32(context);
		@SuppressWarnings("unused")
		long sizeDataPois = readUInt32(context);
		offsetLines2 = readUInt32(context);
		@SuppressWarnings("unused")
		long sizeDataLines = readUInt32(context);
		offsetPoly3 = readUInt32(context);
		@SuppressWarnings("unused")
		long sizeDataPoly = readUInt32(context);
		// family id and product id (2 bytes each); the point index follows at 0x33
		@SuppressWarnings("unused")
		long sizeDataPointLabels = readUInt32(context);
		
		offsetPOI4 = readUInt32(context);
		lengthPOI4 = readInt16(context);
		long sizePOI4 = readUInt32(context);
		// Record count is section size divided by record width; for example 40 bytes of 5-byte
		// records gives 8. A zero width yields 0 instead of dividing by zero.
		numPOI = (lengthPOI4 > 0) ? sizePOI4 / lengthPOI4 : 0;

		offsetLines5 = readUInt32(context);
		numBytesLines5 = readInt16(context);
		long sizeLines5 = readUInt32(context);
		numLines = (numBytesLines5 > 0) ? sizeLines5 / numBytesLines5 : 0;
		
		offsetPoly6 = readUInt32(context);
		// Unlike the other sections, the polygon record width is a single byte, and it is followed
		// by a one-byte style value.
		numBytesPoly6 = readByte(context);
		@SuppressWarnings("unused")
		int stylePoly= readByte(context);
		long sizePoly6 = readUInt32(context);
		numPolys = (numBytesPoly6 > 0) ? sizePoly6 / numBytesPoly6 : 0;
		
		draworderOffset = readUInt32(context);
		numBytesDrawOrder = readInt16(context);
		long sizeDrawOrder = readUInt32(context);
		draworderLength = (numBytesDrawOrder > 0) ? sizeDrawOrder / numBytesDrawOrder : 0;


	}

	@Override
	public void fullInit() throws IOException {
		// readDrawOrder must come before readPolygons, which reads prioridades.
		readDrawOrder();
		readPoints();
		readPolygons();
		readPolyLines();
	}
	
	/**
	 * Each record is a type byte followed by numBytesDrawOrder-1 subtype mask bytes. A record with
	 * type 0 and no mask bits closes the current group and increments prioridad; any other record
	 * gets the current group.
	 */
	private void readDrawOrder() throws IOException{
		if (numBytesDrawOrder <= 0)
			return;
		ImgSubFile.FileContext context = new ImgSubFile.FileContext();
		int prioridad = 1;
		int subtipos=0;
		int tipo;
		int[] subs = new int[numBytesDrawOrder-1];
		for (int i = 0; i < draworderLength; i++) {
			seek(draworderOffset+numBytesDrawOrder*i, context);
			tipo = readByte(context);
			subtipos=0;
			for (int j = 1; j < numBytesDrawOrder ; j++) {
				subs[j-1] = readByte(context);
				subtipos = subtipos + subs[j-1];
			}
			if (subtipos>0){
				// Each set mask bit gives its own key: for tipo 0x01 and a first mask byte of
				// 0x05, keys 0x10100 (bit 0) and 0x10102 (bit 2) both get the current group.
				tipo= (tipo << 8)+0x10000;
				for (int j = 1; j < numBytesDrawOrder ; j++) {
					int val = subs[j-1]; 
					for (int k = 0; k <8; k++){
						if ((1<<k&val)>0){
							prioridades.put(tipo+k+(j-1)*8, prioridad);
						}
					}
				}
			}else{
				if (tipo>0)
					prioridades.put(tipo,prioridad);
				else 
					prioridad++;
			}
		}
	}
		
	private void readPolyLines() {
		ImgSubFile.FileContext context = new ImgSubFile.FileContext();
		ImgConstants.PolylinePainter painter;
		ImgConstants.PolylineDescription line;
		int numBytesOffset = numBytesLines5;
		try {
			numBytesOffset = numBytesOffset - 2;
			for (int i = 0; i < numLines ; i++) {
				seek(offsetLines5+numBytesLines5*i, context);
				int tipo = readInt16(context);
				// The 16-bit word keeps the subtype in its low 5 bits and the type above them; for
				// example 0x41 gives subtipo 1 and tipo 2.
				int subtipo = tipo%0x20;
				tipo = tipo/0x20;
				long offset = 0;
				for (int j=0 ; j < numBytesOffset ; j++){
					// The rest of the record is the data offset, least significant byte first.
					offset += readByte(context)<< ( j*8);
				}
				seek(offsetLines2+offset, context);
				// The low 3 bits of type select the color layout and type/8 gives the bitmap row
				// count. The second byte is read only to advance to the colors.
				int type = readByte(context);
				int sizeLenght = readByte(context);
				int tipoMask = type%0x8;
				int[] colores=null;
				// Each layout ends as a two-entry table: index 0 for a clear bit (border or
				// transparent 0x00) and index 1 for a set bit. Extra colors are read only to move
				// past them. Layouts 2 and 4 skip the record.
				switch (tipoMask){
				case 0x00:
					colores= this.extractColors(2, context);
					colores = new int[]{colores[1],colores[0]};
					break;
				case 0x01:
					colores= this.extractColors(4, context);
					colores = new int[]{colores[1],colores[0]};
					break;
				case 0x03:
					colores= this.extractColors(3, context);
					colores = new int[]{0x00,colores[0]};
					break;
				case 0x05:
					colores= this.extractColors(3, context);
					colores = new int[]{colores[1],colores[0]};
					break;
				case 0x06:
					colores= this.extractColors(1, context);
					colores = new int[]{0x00,colores[0]};
	        		break;
				case 0x07:
	        		colores= this.extractColors(2, context);
	        		colores = new int[]{0x00,colores[0]};
	        		break;
	        	default:
	        		continue;
				}

				// Bitmap line
				int bitMapSize = (type/8)*4;
				// Each bitmap row is 4 bytes, which is 32 pixels with the low bit leftmost. For
				// example, type 0x10 gives 2*4 = 8 bytes, so 2 rows.
				if (bitMapSize!=0){
					int[][] bitmaps= new int[bitMapSize/4][32];
					for (int j=0 ; j < bitMapSize/4; j++){
						for (int k = 0 ; k < 4; k++){
							int val = readByte(context);
							bitmaps[j][0+k*8]=colores[(val&0x01)>>0];
							bitmaps[j][1+k*8]=colores[(val&0x02)>>1];
							bitmaps[j][2+k*8]=colores[(val&0x04)>>2];
							bitmaps[j][3+k*8]=colores[(val&0x08)>>3];
							bitmaps[j][4+k*8]=colores[(val&0x10)>>4];
							bitmaps[j][5+k*8]=colores[(val&0x20)>>5];
							bitmaps[j][6+k*8]=colores[(val&0x40)>>6];
							bitmaps[j][7+k*8]=colores[(val&0x80)>>7];
						}
					}
					// The bitmap is 32 pixels wide, one row per 4 bytes, and each row is copied
					// with its own setPixels call.
					Bitmap bm = Bitmap.createBitmap(32,bitMapSize/4 , Bitmap.Config.ARGB_8888);
					for (int j=0; j < bitMapSize/4; j++)
						bm.setPixels(bitmaps[j], 0, 32, 0, j, 32, 1);
					painter = new ImgConstants.BitmapPolylinePainter(bm);
				}else{
					// Line
					int ancho = readByte(context);
					// Only the two-color layouts (0, 1, 3, 5) store a border byte after the width;
					// the others have only a width, so border stays 0.
					int border=0;
					if ((tipoMask==0x00)||(tipoMask==0x01)||(tipoMask==0x03)||(tipoMask==0x05))
						border = readByte(context);
					Paint linePaintInt=null;
					Paint linePaintExt=null;
										
					if (border!=0){
						linePaintExt = new Paint();
						linePaintExt.setAntiAlias(true);
						linePaintExt.setStrokeWidth(border);
						linePaintExt.setColor(colores[0]);
						linePaintExt.setStyle(Paint.Style.STROKE);
						linePaintExt.setStrokeJoin(Paint.Join.MITER);
						linePaintExt.setStrokeMiter(4.0f);
					}
					
					linePaintInt = new Paint();
					linePaintInt.setAntiAlias(true);
					linePaintInt.setStrokeWidth(ancho);
					linePaintInt.setColor(colores[1]);
					linePaintInt.setStyle(Paint.Style.STROKE);
					linePaintInt.setStrokeJoin(Paint.Join.MITER);
					linePaintInt.setStrokeMiter(4.0f);
					// With a border, colores[0] is the outer stroke and colores[1] is the inner
					// stroke drawn by DoublePolylinePainter.
					if (border==0)
						painter = new ImgConstants.SimplePolylinePainter(linePaintInt);
					else
						painter = new ImgConstants.DoublePolylinePainter(linePaintExt, linePaintInt);
				}
				// Types below 0x100 are keyed by the type alone; larger types use
				// (tipo<<8)+subtipo.
				if (tipo<0x100){
					line = new ImgConstants.PolylineDescription(tipo,"", false, painter, tipo);
					ImgConstants.addPolylineDescription(tipo, line);
				}else{
					line = new ImgConstants.PolylineDescription(((tipo<<8)+subtipo),"", false, painter, ((tipo<<8)+subtipo));
					ImgConstants.addPolylineDescription((tipo<<8)+subtipo, line);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop; descriptions already added stay registered.
			Log.e(TAG, "error parsing typ Polylines");
		}
	}

	private void readPolygons() {
		ImgSubFile.FileContext context = new ImgSubFile.FileContext();
		int numBytesOffset = numBytesPoly6;
		try {
			numBytesOffset = numBytesOffset - 2;
			for (int i = 0; i < numPolys ; i++) {
				// The index record layout and subtype split are the same as for lines.
				seek(offsetPoly6+numBytesPoly6*i, context);
				int tipo = readInt16(context);
				int subtipo = tipo%0x20;
				tipo = tipo/0x20;
				long offset =0;
				for (int j=0 ; j < numBytesOffset ; j++){
					offset = offset + (readByte(context)<< (j*8));
				}
				seek(offsetPoly3+offset, context);
				int type = readByte(context);
				int[] colores = null;
				boolean readBitmap=true;
				// The low nibble selects the color layout. Layouts 0x07 and 0x06 keep a one-entry
				// table and set readBitmap false, so every pixel reads index 0 and the fill is
				// solid. Unlisted layouts skip the record.
				switch (type&0x0F){
				case 0x0F:
	        		colores = this.extractColors(2, context);
	        		colores = new int[]{0x00,colores[0]};
	        		break;
	        	case 0x0E:
					colores= this.extractColors(1, context);
					colores = new int[]{0x00,colores[0]};
	        		break;
	        	case 0x0D:
					colores= this.extractColors(3, context);
					colores = new int[]{colores[1],colores[0]};
					break;
	        	case 0x0B:
					colores= this.extractColors(3, context);
					colores = new int[]{0x00,colores[0]};
					break;
	        	case 0x09:
					colores= this.extractColors(4, context);
					colores = new int[]{colores[1],colores[0]};
					break;
	        	case 0x08:
					colores= this.extractColors(2, context);
					colores = new int[]{colores[1],colores[0]};
					break;
	        	case 0x07:
	        		colores= this.extractColors(2, context);
	        		colores = new int[]{colores[0]};
	        		readBitmap=false;
	        		break;
	        	case 0x06:
	        		colores= this.extractColors(1, context);
	        		readBitmap=false;
	        		break;
	        	default:
	        		continue;	
				}
				// The fill pattern is always 32x32. When a bitmap is read, each row takes 4 bytes
				// with the low bit leftmost, 128 bytes in all.
				int[][] bitMap = new int[32][32];
				int val;
				for (int j=0; j<32; j++){
					for (int k =0 ; k < 4; k++){
						if (readBitmap)
							val = readByte(context);
						else
							val=0;
						bitMap[j][0+k*8]=colores[(val&0x01)>>0]; 
						bitMap[j][1+k*8]=colores[(val&0x02)>>1];
						bitMap[j][2+k*8]=colores[(val&0x04)>>2];
						bitMap[j][3+k*8]=colores[(val&0x08)>>3];
						bitMap[j][4+k*8]=colores[(val&0x10)>>4];
						bitMap[j][5+k*8]=colores[(val&0x20)>>5];
						bitMap[j][6+k*8]=colores[(val&0x40)>>6];
						bitMap[j][7+k*8]=colores[(val&0x80)>>7];
					}
				}
				CustomPaint cp = new CustomPaint(bitMap); 
				cp.setStyle(Paint.Style.FILL);
				cp.setAntiAlias(true);
				int t=0;
				if (tipo<0x100) t=tipo;				
				else 			t=(tipo<<8)+subtipo;
				// A type with no draw-order entry gets priority 0. The value is passed negated, so
				// group 1 becomes -1.
				Integer prio = prioridades.get(t);
				if (prio!=null) prio=prio.intValue();
				else			prio=0;
				ImgConstants.PolygonDescription poly = new ImgConstants.PolygonDescription(t,"", false, cp, -prio);
				ImgConstants.addPolygonDescription(t, poly);
			}
		} catch (Exception e) {
			Log.e(TAG,"error parsing typ Polygons");
		}
	}

	private void readPoints()  {
		ImgSubFile.FileContext context = new ImgSubFile.FileContext();
		int numBytesOffset = lengthPOI4;
		try {
			numBytesOffset = numBytesOffset - 2;
			for (int i = 0; i < numPOI ; i++) {
				seek(offsetPOI4+lengthPOI4*i, context);
				int tipo = readInt16(context);
				int subtipo = tipo%0x20;
				tipo = tipo/0x20;
				long offset =0;
				for (int j=0 ; j < numBytesOffset ; j++){
					offset = offset + (readByte(context)<< (j*8));
				}
				// The point header is five bytes: type, width, height, color count and color mode.
				seek(offsetPOI1+offset, context);
				@SuppressWarnings("unused")
				int type = readByte(context);
				int ancho = readByte(context);
				int alto = readByte(context);
				int numColores = readByte(context);
				int colorMode = readByte(context);
				// A zero color count is kept only in mode 32 with a nonzero area, giving one color
				// per pixel; for example a 16x16 point needs 256 entries.
				if (numColores==0){
					if ((colorMode==32)&&((ancho*alto)>0))
						numColores=alto*ancho;				// one color entry per pixel
					else
						continue;
				}
				
				// A failure inside one point is logged and the loop moves on to the next record.
				// The outer catch stops at the first IOException from seeking or reading the
				// index.
				try{
					int[] colores = this.extractColors(numColores, colorMode, context);
					int[][] bitmap = this.extractBitmap(ancho, alto, colorMode, colores, context);
					ImgConstants.PointDescription point = new ImgConstants.PointDescription (
							(tipo<<8)+subtipo,"",bitmap, false, true,tipo>>8);
					ImgConstants.addPointDescription((tipo<<8)+subtipo, point);
				}catch(Exception e){
					Log.e(TAG, "error parsing typ Pois");
				}
			}
		} catch (IOException e) {
			Log.e(TAG,"error parsing typ Pois");
		}
	
	}
	
	/**
	 * Each color is 3 bytes with alpha 0xFF. The first byte lands in the lowest byte, so bytes
	 * 0x10,0x20,0x30 give 0xFF302010.
	 */
	private int[] extractColors(int numColors, ImgSubFile.FileContext context) throws IOException{
		int r;
		int g;
		int b;
		int[] cRes = new int[numColors];
		for (int i = 0 ; i < numColors; i++){
			r = readByte(context);
			g = readByte(context);
			b = readByte(context);
			cRes[i] = (0xff<<24) + r + (g<<8) + (b<<16);
		}
		return cRes;
	}
	
	private int[] extractColors(int numColores, int colorMode, ImgSubFile.FileContext context) throws IOException{
		int cont = numColores;
		// Mode 16 needs one extra slot for the trailing transparent entry.
		int[] cRes = new int[((colorMode==16))?numColores+1:numColores];
		int r;
		int g;
		int b;
		int alfa=0;
		int color;
		int tot;
		boolean par=true;
		int resto=0;
		
		if (colorMode<=16){
			for (int i = 0 ; i < cont; i++){
				r = readByte(context);
				g = readByte(context);
				b = readByte(context);
				cRes[i] = (0xff<<24) + r + (g<<8) + (b<<16);
			}
			if (colorMode==16){
				// extra transparent color at the end of the table
				cRes[numColores] = 0x00000000;
			}
		}else if (colorMode==32){
			for (int i=0 ; i<cont ; i++){
				r = readByte(context);
				g = readByte(context);
				b = readByte(context);
				tot = (g<<8) + r + (b<<16);
				if (par){							// first value
					resto = readByte(context);
					alfa = ((15-resto&0x0F)*255)/0x0F;
					color = tot + (alfa<<24);
				}else{
					alfa = ((15-(tot>>20)&0x0F)*255)/0x0F;		// first nibble
					color = ((tot&0x0FFFFF)<<4)+(alfa<<24)+(resto>>4);
				}
				if (par)
					par = false;
				else
					par = true;
					
				cRes[i] = color;
			}
		}
		return cRes;
	}

	/**
	 * 
	 * @param ancho numero de columnas del bitmap
	 * @param alto numero de filas del bitmap
	 * @param colorMode color mode of the bitmap
	 * @param colores  color table, supposed that the last color in the table is transparent if it is any
	 * @param context  context of the data stream
	 */

	private int[][] extractBitmap(int ancho, int alto, int colorMode, int[] colores, ImgSubFile.FileContext context) throws IOException {
		int b;
		int[][] bm = new int[alto][ancho];
		int bitsMaskInt=0;
		int bitsMaskExt=0;
		int bits = 0;
		int bytesExt = 0;
		int tot = 0;
		boolean par = false;
		// A mode-32 table whose length does not match the pixel count is decoded as a mode-16
		// palette instead.
		if ((colorMode==0x20)&&((colores.length)!=(alto*ancho)))
			colorMode=16;
		switch (colorMode){
		
		// Bits per pixel come from the palette size (<3, <5, <17, else 8), and each row starts on
		// a fresh byte. For example, 10 pixels at 2 bits take 3 bytes per row.
		case 0:
			if (colores.length<3){
				bits = 1;
				bitsMaskExt = 0x01;
				bitsMaskInt=0x01;
			}else if (colores.length<5){
				bits = 2;
				bitsMaskExt = 0x03;
				bitsMaskInt = 0x03;
			}else if (colores.length<17){
				bits = 4;
				bitsMaskExt = 0x0F;
				bitsMaskInt = 0x0F;
			}else{
				bits = 8;
				bitsMaskExt = 0xFF;
				bitsMaskInt = 0xFF;
			}
			bytesExt = ancho*bits/8 + ((((ancho*bits)%8)==0)?0:1);
			tot = alto*bytesExt;

			for (int i=0; i<alto;i++){
				for (int j=0; j<ancho;){
					b = readByte(context);
					// Pixel k of a byte is (b >> k*bits) & mask, lowest bits first.
					for (int k=0; (k<8/bits)&&(j<ancho);j++,k++)
						bm[i][j] = colores[((bitsMaskExt<<(k*bits))&b)>>k*bits];
				}
			}
			break;
			
		// Here bitsMaskExt is the number of pixels per byte, so each 16-bit read covers
		// bitsMaskExt*2 pixels: 8, 4 or 2.
		case 16:
			if (colores.length<4) { 			// 	2 bits per pixel
				bits = 2;
				bitsMaskExt=0x04;
				bitsMaskInt=0x03;
			}else if (colores.length<16){ 		// 	4 bits per pixel
				bits = 4;
				bitsMaskExt=0x02;
				bitsMaskInt=0x0F;	
			}else{ 										// 8 bits per pixel
				bits = 8;
				bitsMaskExt=0x01;
				bitsMaskInt=0xFF;	
			}
			bytesExt =  (ancho*bits/8 + (((ancho*bits)%8)==0?0:1));
			tot = alto*bytesExt;
			// odd bytes per row: the last value of each row is a single byte
			par= ((tot/alto) % 2 ==1);
			for (int i=0; i<alto;i++){
				for (int j=0;j<ancho;){
					// j/bitsMaskExt is the byte index of pixel j. For example, 5 pixels at 4 bits
					// make 3 bytes per row, so at j=4 only the last single byte is read.
					if ((par)&&((j/bitsMaskExt)==(tot/alto)-1))
						b=readByte(context);
					else
						b = readInt16(context);
					for (int k =0; (k<bitsMaskExt*2)&&(j<ancho); j++,k++)
						bm[i][j] = colores[(bitsMaskInt<<(k*bits)&b)>>k*bits];
				}
			}
			break;
		// Direct colors are stored row-major, one entry per pixel; execution then falls into the
		// empty default. Any other mode leaves every pixel 0.
		case 0x20:
			for (int i=0; i<alto; i++)
				for (int j=0; j<ancho; j++) 
					bm[i][j] = colores[j+i*ancho];
		default:		
		}
		return bm;
	}
	
	
}
