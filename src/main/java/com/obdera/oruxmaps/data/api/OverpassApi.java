package com.obdera.oruxmaps.data.api;

import com.obdera.oruxmaps.data.overpass.OverpassResponse;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import kotlin.coroutines.Continuation;

/**
 * Interfaz Retrofit para la API de Overpass.
 *
 * La consulta se envía con @GET en el parámetro "data".
 */
public interface OverpassApi {

    /**
     * Ejecuta una consulta Overpass QL.
     *
     * @param query Consulta Overpass QL completa
     */
    @GET("interpreter")
    Object query(@Query("data") String query, Continuation<? super Response<OverpassResponse>> continuation);
}
