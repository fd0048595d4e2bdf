/*
 * Receives the pay result string that IObserver.notify delivers.
 */
package com.melberen.sdk.observer;

public interface ICallback {
    /**
     * 结果回调
     */
    void onResult(String type);
}
