package com.apptimize;

public interface ResultCallback {

    void onResult(final Result result);

}
