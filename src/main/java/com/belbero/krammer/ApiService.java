package com.belbero.krammer;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Portal paths are relative to RetrofitInstance.BASE_URL. Google calls and SVG files take their
 * URL as the first argument.
 */
interface ApiService {

    @GET("api/{type}")
    Observable<Response<ArrayList<DM_VideoItem>>> getVideoList(@Path("type") String type, @Query("page") int page, @Query("items_per_page") int itemsPerPage);

    @GET("api/{type}/{filterId}")
    Observable<Response<ArrayList<DM_VideoItem>>> getVideoList(@Path("type") String type, @Path("filterId") String filterId, @Query("page") int page, @Query("items_per_page") int itemsPerPage);

    @GET("api/overview")
    Observable<Response<ArrayList<DM_OverviewItem>>> getOverviewList();

    /**
     * The reply is an array holding the one video.
     */
    @GET("api/{type}/{nid}")
    Observable<Response<DM_VideoItem[]>> getVideoItem(@Path("type") String type, @Path("nid") String nid);

    @GET("api/news")
    Observable<Response<ArrayList<DM_FeedItem>>> getFeedList(@Query("page") int page, @Query("items_per_page") int itemsPerPage);

    /**
     * The reply is an array holding the one entry.
     */
    @GET("api/news/{nid}")
    Observable<Response<DM_FeedItem[]>> getFeedItem(@Path("nid") String nid);

    @GET("api/{type}")
    Observable<Response<ArrayList<DM_CompanyItem>>> getCompanyList(@Path("type") String type);

    @GET("api/hersteller/{section}")
    Observable<Response<ArrayList<DM_ProducerItem>>> getProducerList(@Path("section") String section);

    /**
     * A relative url resolves against BASE_URL. The body is the SVG text.
     */
    @GET
    Observable<ResponseBody> getSvg(@Url String url);

    /**
     * A null type leaves the type query out.
     */
    @GET("api/standorte")
    Observable<Response<ArrayList<DM_LocationItem>>> getLocationList(@Query("type") String type, @Query("lat") Double lat, @Query("lng") Double lng, @Query("page") int page, @Query("items_per_page") int itemsPerPage);

    /**
     * address is sent as given, so its '+' stay spaces.
     */
    @GET
    Observable<Response<DM_SearchResult>> getSearchLocationItem(@Url String url, @Query(value = "address", encoded = true) String address, @Query("key") String key);

    /**
     * location is "lat,lng". A null pageToken leaves the pagetoken query out.
     */
    @GET
    Observable<Response<DM_PoiList>> getPoiList(@Url String url, @Query(value = "location", encoded = true) String location, @Query("radius") int radius, @Query("type") String type, @Query("key") String key, @Query("pagetoken") String pageToken);

}
