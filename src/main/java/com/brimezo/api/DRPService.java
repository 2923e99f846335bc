/*
 * Retrofit contract for the single search call; encoded = true puts the query into the path as is,
 * so callers must encode it themselves.
 */
package com.brimezo.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DRPService {

    @GET("/api/search/{search_query}")
    Call<RankResults> getRanks(@Path(value = "search_query", encoded = true) String query, @Query("session_id") String sessionId, @Query("rcs") String isFastSearch);

}
