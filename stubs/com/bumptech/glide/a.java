// Stand-in for Glide (com.bumptech.glide): the shortened name the code also calls Glide by;
// w(...) is Glide.with, c(ctx) is Glide.get and f() its getBitmapPool.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import unnamed.BitmapPool2;

public class a {
    public final Glide glide;

    public a(Glide glide) {
        this.glide = glide;
    }

    public static RequestManager w(Activity activity) {
        return Glide.with(activity);
    }

    public static a c(Context context) {
        return new a(Glide.get(context));
    }

    public BitmapPool2 f() {
        return glide.getBitmapPool();
    }
}
