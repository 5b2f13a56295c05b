package com.obdera.oruxmaps.data.api;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import kotlin.coroutines.Continuation;

/**
 * Interfaz Retrofit para la API de Nominatim.
 */
public interface NominatimApi {

    /**
     * Busca un nombre/término en Nominatim.
     *
     * @param query          Texto libre a buscar
     * @param limit          Número máximo de resultados
     * @param format         Formato de la respuesta
     * @param addressdetails 1 para incluir desglose de dirección
     * @param extratags      1 para incluir etiquetas adicionales
     * @param namedetails    1 para incluir todos los nombres
     * @param acceptLang     Código de idioma preferido
     */
    @GET("search")
    Object search(@Query("q") String query, @Query("limit") int limit, @Query("format") String format,
            @Query("addressdetails") int addressdetails, @Query("extratags") int extratags,
            @Query("namedetails") int namedetails, @Query("accept-language") String acceptLang,
            Continuation<? super Response<List<Object>>> continuation);

    /**
     * Llama a {@link #search} usando los valores por defecto de los parámetros marcados en {@code mask}.
     */
    abstract class Defaults {
        /**
         * Each mask bit replaces one argument with a default. 2 sets limit to 25 and 4 sets format
         * to "jsonv2". 8, 0x10 and 0x20 set addressdetails, extratags and namedetails to 1, and
         * 0x40 sets language to "es". No bit touches query. For example, mask 0x42 searches with
         * limit 25 and "es", keeping the caller's other values.
         */
        public static Object searchWithDefaults(NominatimApi api, String query, int limit, String format,
                int addressdetails, int extratags, int namedetails, String acceptLang, Continuation continuation,
                int mask, Object superCall) {
            // A non-null superCall always throws; only null is accepted.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: search");
            }
            return api.search(query, (mask & 2) != 0 ? 25 : limit, (mask & 4) != 0 ? "jsonv2" : format,
                    (mask & 8) != 0 ? 1 : addressdetails, (mask & 0x10) != 0 ? 1 : extratags,
                    (mask & 0x20) != 0 ? 1 : namedetails, (mask & 0x40) != 0 ? "es" : acceptLang, continuation);
        }
    }
}
