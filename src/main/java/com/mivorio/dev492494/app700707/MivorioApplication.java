package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/*
 * This class provides long-lived context information when the application is running.
 */
public class MivorioApplication extends AirBopApplication
{
	private static Resources appResources;
	private static Context appContext;
	
	private a squareupSingleton;

	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This must run right after super and before any class outside the main dex is touched.
		// Doing it later in onCreate can fail with class-not-found errors.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		squareupSingleton = a.a;
		// Resources and context are stored statically before the holders and AppInitializer run,
		// so code they trigger can reach them.
		appResources = getResources();
		appContext = getApplicationContext();
		// Reading the holder fields forces the singletons to be initialized
		ConfigHolder config = ConfigHolder.InstanceHolder.INSTANCE;
		
		// Runs after the config holder is loaded, and before the session holder is touched.
		AppInitializer.initialize(this);
		SessionHolder session = SessionHolder.InstanceHolder.INSTANCE;
	}
}
