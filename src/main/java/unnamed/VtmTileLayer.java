package unnamed;

/**
* Vector tile layer read from the oscim tile server.
*/
public class VtmTileLayer extends UrlTileLayer {


/**
 * Create a new instance from a Builder object
 *  
 * @param b the builder holding the configuration
 */
public VtmTileLayer(Builder b) {
	super(b) ;

}

public static Builder builder() {
	return new Builder() ;
}

public static class Builder extends UrlTileLayer.Builder  {
	
	public Builder() {
		// Base URL plus a path template whose Z, X and Y placeholders are filled per tile.
		super("https://oscim.ogiqvo.com/tiles/vtm", "/{Z}/{X}/{Y}.vtm") ;
		this.withZoomLevel(17);
	}

	public VtmTileLayer build() {
		return new VtmTileLayer(this) ;
	}
	
}

/**
 * Creates the tile reader for this layer, limited to the configured zoom level.
 */
@Override
public TileSink createLayer() {
	// The reader is wrapped so no tiles are read past zoomLevel, taken when the layer is created.
	return new TileDepthLimiter(new UrlTileReader(this, new VtmTileDecoder(), getHttpEngine()),zoomLevel) ;
}


}
