package com.ixvilor.group;

import android.app.Application;

public class IxvilorApp extends Application {
	public static IxvilorApp app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}
}
