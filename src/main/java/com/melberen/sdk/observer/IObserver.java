/*
 * A lazily created singleton that keeps one ICallback in a concurrent map and passes
 * ZRCPayActivity's pay result strings to it.
 */
package com.melberen.sdk.observer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 观察者模式
 */
public class IObserver {

    private IObserver(){}

    private static class SingleTon {
        static IObserver INSTANCE = new IObserver();
    }

    public static IObserver getInstance() {
        return SingleTon.INSTANCE;
    }

    Map<String, ICallback> map = new ConcurrentHashMap<>();

    /**
     * 注册
     */
    public void regist(ICallback callback) {
        // The key is always "pay", so a new registration replaces the earlier one.
        map.put("pay", callback);
    }
    /**
     * 通知结果
     */
    public void notify(String key, String type) {
        if (map.containsKey(key)) {
            map.get(key).onResult(type);
        }
    }
}
