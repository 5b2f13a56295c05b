/*
 * Adapts a transformation that works on bitmaps so it can be applied to a drawable resource.
 * transform converts the drawable into a bitmap resource through DrawableConverter, using the
 * bitmap pool from Glide. It then runs the wrapped transformation and wraps a changed result back
 * through BitmapResources. Equality, hash and disk cache key come only from the wrapped
 * transformation.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.security.MessageDigest;

public class BitmapTransformation implements Transformation2
{
	public final Transformation2 wrapped;
	public final boolean requireBitmap;
	public BitmapTransformation(Transformation2 wrapped, boolean requireBitmap)
	{
		this.wrapped = wrapped;
		this.requireBitmap = requireBitmap;
	}

	@Override
	public Resource transform(Context context, Resource resource, int outWidth, int outHeight)
	{
		BitmapPool2 bitmapPool = com.bumptech.glide.Glide.get(context).getBitmapPool();
		Drawable drawable = (Drawable) resource.get();
		Resource resourceBitmap = DrawableConverter.convert(bitmapPool, drawable, outWidth, outHeight);
		if (resourceBitmap != null)
		{
			Resource transformed = wrapped.transform(context, resourceBitmap, outWidth, outHeight);
			// An unchanged result means the wrapped step did nothing, so the intermediate bitmap
			// resource is recycled and the original drawable resource returned.
			if (!transformed.equals(resourceBitmap))
			{
				return toBitmapResource(context, transformed);
			}
			else
			{
				transformed.recycle();
				return resource;
			}
		}
		else
		{
			// With requireBitmap false, a drawable that cannot be converted passes through
			// untouched.
			if (requireBitmap)
				throw new IllegalArgumentException("Unable to convert "
					+ drawable + " to a Bitmap");
			return resource;
		}
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest)
	{
		wrapped.updateDiskCacheKey(messageDigest);
	}

	public Transformation2 asTransformation()
	{
		return this;
	}

	public final Resource toBitmapResource(Context context, Resource transformed)
	{
		return BitmapResources.obtain(context.getResources(), transformed);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof BitmapTransformation)
		{
			BitmapTransformation other = (BitmapTransformation) o;
			return wrapped.equals(other.wrapped);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return wrapped.hashCode();
	}
}
