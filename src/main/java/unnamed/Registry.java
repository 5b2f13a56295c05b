package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app's Glide module registers: model loaders (a model class read as a data class),
 * decoders (data class to resource class) and transcoders (resource class to the class shown), in
 * the order appended.
 */
public class Registry {

    public static class Entry {
        public final Class<?> from;
        public final Class<?> to;
        public final Object component;

        public Entry(Class<?> from, Class<?> to, Object component) {
            this.from = from;
            this.to = to;
            this.component = component;
        }
    }

    public final List<Entry> modelLoaders = new ArrayList<>();
    public final List<Entry> decoders = new ArrayList<>();
    public final List<Entry> transcoders = new ArrayList<>();

    public Registry() {
    }

    public <M, D> Registry appendModelLoader(Class<M> modelClass, Class<D> dataClass, Object factory) {
        modelLoaders.add(new Entry(modelClass, dataClass, factory));
        return this;
    }

    public <D, R> Registry appendDecoder(Class<D> dataClass, Class<R> resourceClass, Object decoder) {
        decoders.add(new Entry(dataClass, resourceClass, decoder));
        return this;
    }

    public <R, T> Registry registerTranscoder(Class<R> resourceClass, Class<T> transcodeClass, Transcoder transcoder) {
        transcoders.add(new Entry(resourceClass, transcodeClass, transcoder));
        return this;
    }
}
