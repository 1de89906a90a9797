/*
 * Application subclass that starts Crashlytics through Fabric when it is created. It then builds
 * the Retrofit client kept in the static apiService, fills Api.PACKAGE_NAME from resources when
 * unset, and installs the default and icon fonts. Static fields also hold the current user and the
 * app instance, which Utils reads through getCurrentUser and getInstance.
 */
package com.zenlatia;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.zenlatia.commons.TypefaceUtil;
import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.model.User;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.Executor;

import retrofit.RestAdapter;

public class MainApp extends Application{
	
	private static User mUser = null;
	private static MainApp instance = null;
	/**
	 * instance is set at construction, so getInstance returns it even before onCreate runs.
	 */
	public MainApp()
	{
	   instance = this;
	}
	public static Api.LuApi apiService;
	
	public void onCreate() {
		super.onCreate();
		final Crashlytics crashlyticsKit = new Crashlytics.Builder()
			    .core(new CrashlyticsCore.Builder().build())
			    .build();
		
		Fabric.with(this, crashlyticsKit,new Crashlytics());
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setLogLevel(RestAdapter.LogLevel.FULL)
			.setEndpoint(Api.API_URL)
			.setExecutors(new Executor() {
				// Each request starts its own new HandlerThread and posts the call to that
				// thread's looper.
				public void execute(Runnable command) {
					HandlerThread bgThread = new HandlerThread("My-Background-Handler");
					  bgThread.start();
					  Handler mBgHandler = new Handler(bgThread.getLooper());
					  mBgHandler.post(command);
				}
			}, null)
			.build();
		apiService = restAdapter.create(Api.LuApi.class);
		// Utils builds every private file path from this name, so it must be set before any file
		// helper runs.
		if (Api.PACKAGE_NAME == null) Api.PACKAGE_NAME = getResources().getString(R.string.package_name);
		//Set default font type
		String font = getApplicationContext().getString(R.string.font_name);
        // An empty font_name leaves the default font unchanged, while the icon font below is
        // always loaded.
        if (font.length() > 0) 
        	TypefaceUtil.setDefaultFont(getApplicationContext(), "SERIF", "fonts/"+font+".ttf");
        
        TypefaceHolder.init(this.getAssets(), "fonts/lufonticon.ttf");
	    
	}
	
	public static User getCurrentUser() {
		return mUser;
	}
	/**
	 * Passing null clears the user, and logCrashlytics then skips the user log line.
	 */
	public static void setUser(User user) {
		mUser = user;
	}
	
	public static Context getInstance() {
	    return instance;
	}


}
