package com.demo.sdksoha;

import com.soha.sdk.base.BaseResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The game server's vote calls, made through the SDK's Retrofit.
 */
public interface DemoService {
    @GET("api/a/GET/mobile/CheckVoteDemo")
    Call<BaseResponse> checkVote(@Query("token") String token);

    @POST("api/a/POST/mobile/VoteDemo")
    Call<BaseResponse> vote(@Query("token") String token);
}
