/*
 * Reusable drawing parameters, a position, rotation, flag and either a texture or an image, handed
 * out by a shared pool of up to 128 items. Callers fill an item with one of the set methods, and
 * the pool's clear step drops the object references when an item goes back.
 */
package unnamed;

/**
 * Pooled set of drawing parameters for a texture or an image.
 */
public class AnimationState extends PoolItem {
    /**
     * Pool sized 128; createItem supplies fresh instances and clearItem resets each returned item
     * before it can be reused.
     */
    public static final ObjectPool POOL = new ObjectPool(128) {
        @Override
        public AnimationState createItem() {
            return new AnimationState();
        }

        @Override
        public boolean clearItem(PoolItem item) {
            return resetState((AnimationState) item);
        }

        // Only the references and rotation are reset, so x, y and flag keep the last values until
        // the next set call overwrites them.
        public boolean resetState(AnimationState state) {
            state.texture = null;
            state.image = null;
            state.transform = null;
            state.rotation = 0;
            return true;
        }
    };
    public float x;
    public float y;
    public float rotation;
    public boolean flag;
    public ImageDecoder2 texture;
    public TransformMatrix transform;
    public ImageHandle image;

    /**
     * Leaves image untouched, so on a reused item only the pool reset keeps a stale image from
     * sitting next to the new texture.
     */
    public void setTextureParams(float x, float y, ImageDecoder2 texture, float rotation, boolean flag) {
        this.x = x;
        this.y = y;
        this.texture = texture;
        this.rotation = rotation;
        this.flag = flag;
    }

    /**
     * Same as setTextureParams with rotation fixed at 0.
     */
    public void setTextureDefaults(float x, float y, ImageDecoder2 texture, boolean flag) {
        setTextureParams(x, y, texture, 0, flag);
    }

    public void setImageParams(float x, float y, ImageHandle image, float rotation, boolean flag) {
        this.x = x;
        this.y = y;
        this.image = image;
        this.rotation = rotation;
        this.flag = flag;
    }

    /**
     * Same as setImageParams with rotation fixed at 0.
     */
    public void setImageDefaults(float x, float y, ImageHandle image, boolean flag) {
        setImageParams(x, y, image, 0, flag);
    }
}
