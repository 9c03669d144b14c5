package de.seltatec.android.core.search.books;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BookSearchOnlineService {

    /**
     * One page of hits for the query: at most limit hits from offset on.
     */
    @GET
    Call<BookSearchOnlineResponse> search(@Url String url, @Query("query") String query, @Query("offset") int offset, @Query("limit") int limit);
}
