/*
 * Extends the Soha application base to install MultiDex, start crash reporting and log the
 * device's large-heap memory class at startup. The constructor registers lifecycle callbacks that
 * raise a counter each time an activity whose simple class name is SupportActivity resumes and
 * lower it when one pauses. isApplicationForground reads that counter, and getSupportActivityClass
 * names the same activity class for ISupportApplication callers.
 */
package com.obvator.androidsupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.soha.sdk.SohaApplication;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Application built on SohaApplication that starts Bugly crash reporting
 * and tracks whether SupportActivity is in the foreground.
 */
public class SohaSupportApplication extends SohaApplication implements ISupportApplication {
	
	/**
	 * Changed only by the resume and pause callbacks below; each resume is matched by a pause, so
	 * it returns to 0 when no SupportActivity is in the foreground.
	 */
	int _activityCount = 0;
	
	@Override
	protected void attachBaseContext(Context base) {
		Log.i("SohaSupportApplication", ">>>>>>>>>>>>>>>>attachBaseContext");
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so the base context is set, and before onCreate so
		// classes in secondary dex files can be loaded.
		MultiDex.install(this);
	}
	
	public SohaSupportApplication()
	{
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityStopped(Activity activity) {
				Log.i("Application", "Activity stopped");
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				Log.i("Application", "Activity Started");
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Log.i("Application", "Activity save instance");
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				Log.i("Application", "Activity resumed");
				// simple class name taken from "package.ClassName@hash"
				String info = activity.toString();
	    		// Example: "com.obvator.androidsupport.SupportActivity@1a2b3c" yields
	    		// "SupportActivity"; only the simple name is compared, so a class of that name in
	    		// any package counts.
	    		String className = info.substring(info.lastIndexOf(".") + 1, info.lastIndexOf("@"));
	    		Log.i("SupportApplication", className);
	    		if(className.equals("SupportActivity"))
	    			_activityCount++;
	    		Log.i("_activityCount", _activityCount + "");
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				Log.i("Application", "Activity paused");
				String info = activity.toString();
	    		String className = info.substring(info.lastIndexOf(".") + 1, info.lastIndexOf("@"));
	    		Log.i("SupportApplication", className);
	    		if(className.equals("SupportActivity"))
	    			_activityCount--;
	    		Log.i("_activityCount", _activityCount + "");
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
				Log.i("Application", "Activity destory");
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Log.i("Application", "Activity Create");
			}
		});
	}
	
	@Override
	public Class<?> getSupportActivityClass()
	{
		return SupportActivity.class;
	}

	@Override
    public void onCreate()
    {
    	Log.i("Unity", this.hashCode() + ",SohaSupportApplication onCreate1");
    	
		Log.i("Unity", "call CrashReport.initCrashReport");
    	// Runs before super.onCreate, so reporting is already active while the base class
    	// initializes.
    	CrashReport.initCrashReport(getApplicationContext());
        
        super.onCreate();
        
        // getLargeMemoryClass needs API level 11, hence the guard; the value is in megabytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            Log.d("Unity", "current android devices largeHeap memory is: " + am.getLargeMemoryClass());
        }
    }

	@Override
	public boolean isApplicationForground() {
		// True while at least one SupportActivity is between resume and pause.
		return _activityCount > 0;
	}
}
