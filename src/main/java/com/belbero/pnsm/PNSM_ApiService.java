/*
 * Defines the Retrofit calls: device registration, category listing and a generic PUT whose path
 * is given at call time as @Url. The device identifier goes in the "device" header.
 */
package com.belbero.pnsm;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface PNSM_ApiService {

    @POST("device")
    Completable postDevice(@Body PNSM_DeviceItem deviceItem);

    @PUT()
    Completable putData(@Header("device") String identifier, @Url String target, @Body Object body);

    @GET("device/categories")
    Observable<Response<PNSM_CategoryItem[]>> getCategories(@Header("device") String identifier);

}
