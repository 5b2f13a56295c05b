/*
 * Holds the shared settings of a tile layer: name, scale, layers, thread count, cache size, zoom
 * level, tile size and a parameter map. Subclasses fill it in by constructor or from a Builder,
 * and they supply `initialize`, `open` and `createLayer`. `open` reports its outcome as a
 * `FileOpenResult`.
 */
package unnamed;

import java.util.HashMap;

public abstract class AbstractLayerConfig {


	public String name ; 
	
	/** Scale to apply. */
	public float scale = 1.0f ;
	
	/** Tiles layers drawn on the map */
	public MapLayers.Layer[] layers ;

	public MapLayers.Layer[] getLayers() {
		return layers;
	}

	/** Number of thread for getting tiles */
	public int threadCount = 2;

	/** Size of the tiles cache. */
	public int cacheSize = 20;
	
	public int zoomLevel = 17;

	/**
	 * The reference is final, but entries can still be added. No constructor touches it, so every
	 * config starts with an empty map.
	 */
	public final ParamMap params = new ParamMap() ;
	/** Tile size */
	public int tileSize = 256 ;

	public float getScale() {
		return scale;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setLayers(MapLayers.Layer[] layers) {
		this.layers = layers;
	}
	public AbstractLayerConfig() {
		
	}
	/**
	 * Only these three fields are set. The others keep their defaults: scale 1.0, tile size 256,
	 * and name and layers null.
	 */
	public AbstractLayerConfig(int threadCount, int cacheSize, int zoomLevel) {
		this.threadCount = threadCount ;
		this.cacheSize = cacheSize ;
		this.zoomLevel = zoomLevel ;
	}

	/**
	 * Copies every Builder field. The Builder has no parameter map, so `params` stays empty.
	 */
	public AbstractLayerConfig(Builder b) {		
		this.scale = b.scale ;
		this.threadCount = b.threadCount ;
		this.cacheSize = b.cacheSize ;
		this.zoomLevel = b.zoomLevel ;
		this.layers = b.layers ;
		this.name = b.name ;
		this.tileSize = b.tileSize ;
			
	}
	
    public abstract void initialize();

    /** Releases what the config holds open; a config that holds nothing has nothing to do. */
    public void close() {
    }
    public abstract TileSink createLayer();

	public static abstract class Builder {
		public float scale = 1.0f ;
		
		/** Tiles layers drawn on the map */
		public MapLayers.Layer[] layers ;

		/** Number of thread for getting tiles */
		public int threadCount = 2;

		/** Size of the tiles cache. */
		public int cacheSize = 20;

		public int zoomLevel = 17;

		public String name ; 

		public int tileSize = 256 ;

		public Builder withZoomLevel(int i) {
			this.zoomLevel = i ;
			return self() ;
		} 
		
		public Builder self() {
			return this ;
		}
		
	}

	public abstract FileOpenResult open();
	
    public static class FileOpenResult {
        public static final FileOpenResult SUCCESS = new FileOpenResult();

        public final boolean success;
        public final String errorMessage;
        /**
         * A failed result never carries a null message, because null becomes "error".
         * `getErrorMessage` therefore returns null only for a success.
         */
        public FileOpenResult(String errorMessage) {
            this.success = false;
            this.errorMessage = (errorMessage != null ? errorMessage : "error");
        }
        public FileOpenResult() {
            this.success = true;
            this.errorMessage = null;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "FileOpenResult [success=" + success + ", errorMessage="
                    + errorMessage + "]";
        }

    }


	public static class ParamMap extends HashMap {
		
		
		@Override
		public boolean equals(Object obj) {
			// The instanceof test also rejects null. Equality then depends on the entries alone,
			// which matches the entry-based hashCode inherited from HashMap.
			if (!(obj instanceof ParamMap)) return false ;
			if (!this.entrySet().equals(((ParamMap)obj).entrySet())) return false ;
			return true ;
		}
		
	}
	
}
