/*
 * Android implementation of the StreamUtils factory: stream, sampled and blank decoder requests
 * each build a StreamBitmapDecoder, limited requests build a RegionBitmapDecoder, and file
 * requests go to the inherited decodeFile with their arguments unchanged. Frame providers and
 * header parsers come from BitmapFrameProvider and AndroidHeaderParser.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Installs the Android implementation of the image factory.
 */
public final class AndroidImageFactory extends StreamUtils {

	/**
	 * Installs a fresh instance through setFactory, then records ANDROID as the platform.
	 */
	public static void registerAsDefault() {
		setFactory(new AndroidImageFactory());
		platform = Platform.ANDROID;
	}

	@Override
	public ImageDecoder2 createStreamDecoder(InputStream pInputStream) {
		return new StreamBitmapDecoder(pInputStream);
	}

	@Override
	public ImageDecoder2 createSampledDecoder(InputStream pInputStream, int pSampleSize, int pWidth, int pHeight) {
		// The sample size, width and height are passed to the decoder as given.
		return new StreamBitmapDecoder(pInputStream, pSampleSize, pWidth, pHeight);
	}

	@Override
	public ImageDecoder2 createLimitedDecoder(InputStream pInputStream,int pMaxN, int pMaxX, int pMaxY) throws IOException {
		return new RegionBitmapDecoder(pInputStream,pMaxN,pMaxX,pMaxY);
	}

	@Override
	public ImageDecoder2 createFileDecoder(String data, String pResource, ResourceOpener pSize, int pMaxX, int pMaxY, int fmt, DecodeListener req) throws IOException {
		return decodeFile(data,pResource,pSize,pMaxX,pMaxY,fmt,req);
	}

	@Override
	public ImageDecoder2 createBlankDecoder(int pWidth, int pHeight, int pDefaultRgb) {
		return new StreamBitmapDecoder(pWidth,pHeight,pDefaultRgb);
	}

	@Override
	public FrameProvider createFrameProvider() {
		return new BitmapFrameProvider();
	}

	@Override
	public HeaderParser createHeaderParser() {
		return new AndroidHeaderParser();
	}
}
