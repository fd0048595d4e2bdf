/*
 * Keeps the MainActivity that registered itself in its onCreate; getMainActivity returns null
 * before that.
 */
package com.zenvoria.main;

import android.app.Application;

/**
 * 应用入口，记住正在运行的主界面
 */
public class MainApplication extends Application {

    private MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
