package com.apptimize;

import java.net.HttpURLConnection;

public interface HttpCallback<T> {



    void onStart();

    /**
     * Called with the response.
     *
     * @param responseData The response data
     * @param httpResponse The raw {@link HttpURLConnection} response
     */
    void onResponse(T responseData, HttpURLConnection httpResponse);

    void onCancel();

    void onFinish();



}
