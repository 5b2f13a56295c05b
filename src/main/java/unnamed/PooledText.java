/*
 * Reusable text labels handed out by the shared POOL. setup fills every placement field for new
 * text and measures its width through the font; obtainCopy takes a pooled instance and copies only
 * position, offsets, scale and rotation. When the pool clears an item it nulls text and font,
 * while other fields keep their values until overwritten.
 */
package unnamed;

/**
 * Pooled text label with its position, offsets and style.
 */
public class PooledText extends w24 {
    public static final x37 POOL = new x37(250) {
        @Override
        public PooledText c() {
            return new PooledText();
        }

        @Override
        public boolean b(w24 item) {
            return clearItem((PooledText) item);
        }

        // Drops the string and font references so that pooled items do not hold them.
        public boolean clearItem(PooledText pooledText) {
            pooledText.text = null;
            pooledText.font = null;
            return true;
        }
    };
    public float offsetX;
    public float offsetY;
    public float scale;
    public String text;
    public float width;
    public float x;
    public float y;
    public byte alignment;
    public short colorIndex;
    public fb7 font;
    public float rotation;

    /**
     * text, font, width, alignment and colorIndex are not copied, so the caller must set them.
     */
    public static PooledText obtainCopy(PooledText pooledText) {
        PooledText pooledText2 = (PooledText) POOL.e();
        pooledText2.x = pooledText.x;
        pooledText2.y = pooledText.y;
        pooledText2.offsetX = pooledText.offsetX;
        pooledText2.offsetY = pooledText.offsetY;
        pooledText2.scale = pooledText.scale;
        pooledText2.rotation = pooledText.rotation;
        return pooledText2;
    }

    public PooledText setup(float x, float y, String txt, fb7 fontRenderer) {
        this.x = x;
        this.y = y;
        this.text = txt;
        this.font = fontRenderer;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.scale = 1.0f;
        this.rotation = 0.0f;
        // Width is measured once here, so fontRenderer must be non-null, and changing text later
        // leaves width stale.
        this.width = fontRenderer.g.h(txt);
        return this;
    }

    @Override
    public String toString() {
        return this.x + " " + this.y + " " + this.text;
    }
}
