// Stand-in for Glide (com.bumptech.glide): a small image loader. with(...) gives the screen's
// RequestManager, whose requests (unnamed.RequestBuilder) end in RequestManager.load(...), which
// decodes the image off the main thread and sets it on the view. get(ctx) gives the shared
// instance with its bitmap pool and the registry the app's module fills.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obdera.oruxmaps.utilidades.glide.MyAppGlideModule;

import unnamed.BitmapPool2;
import unnamed.DefaultBitmapPool;
import unnamed.Registry;

public class Glide {
    public static Glide instance;

    public final Context context;
    public final BitmapPool2 bitmapPool = new DefaultBitmapPool();
    public final Registry registry = new Registry();

    public Glide(Context context) {
        this.context = context;
    }

    public static synchronized Glide get(Context context) {
        if (instance == null) {
            instance = new Glide(context.getApplicationContext());
            new MyAppGlideModule().registerComponents(instance.context, instance, instance.registry);
        }
        return instance;
    }

    public BitmapPool2 getBitmapPool() {
        return bitmapPool;
    }

    public Registry getRegistry() {
        return registry;
    }

    public static RequestManager with(Context context) {
        return new RequestManager(get(context), context instanceof Activity ? (Activity) context : null);
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(get(activity), activity);
    }

    public static RequestManager with(FragmentActivity activity) {
        return new RequestManager(get(activity), activity);
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(get(fragment.requireContext()), fragment.getActivity());
    }

    public static RequestManager with(View view) {
        Context c = view.getContext();
        return new RequestManager(get(c), c instanceof Activity ? (Activity) c : null);
    }
}
