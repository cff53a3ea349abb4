/*
 * Callbacks for a result: text, bytes, error status with text, exception, completion.
 */
package com.apptimize;

public interface ResultListener {
    public void onText(String text);

    public void onBytes(byte[] bytes);

    public void onError(int status, String text);

    public void onException(Exception e);

    public void onComplete();
}
