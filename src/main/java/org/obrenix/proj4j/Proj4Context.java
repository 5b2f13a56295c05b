/*
 * Stores an Android Context in a static field so code without one can reach it; setContext must be
 * called before getContext, which throws while none is stored.
 */
package org.obrenix.proj4j;

import android.annotation.SuppressLint;
import android.content.Context;

public class Proj4Context {

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public static Proj4Context setContext(Context context){
        _context = context;
        return YoHolder.yo;
    }

    public static Context getContext(){
        if(_context==null)
            throw new RuntimeException("no iniciado contexto");
        return _context;
    }

    private Proj4Context(){ }

    /**
     * Lazy holder: the single instance is built the first time YoHolder is touched.
     */
    public static final class YoHolder {
        @SuppressLint("StaticFieldLeak")
        final static Proj4Context yo = new Proj4Context();
        private YoHolder() {}
    }

}
