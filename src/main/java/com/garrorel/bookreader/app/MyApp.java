/*
 * Application subclass whose constructor stores the instance, so getContext works anywhere once
 * the app object exists, even before onCreate. onCreate reads three raw Roboto fonts into static
 * typefaces through TypefaceManager. On low memory it calls BitmapManager.clear().
 */
package com.garrorel.bookreader.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.garrorel.bookreader.R;
import com.garrorel.bookreader.managers.BitmapManager;
import com.garrorel.bookreader.managers.TypefaceManager;

public final class MyApp extends Application 
{
	public static Typeface tfRegular;
	public static Typeface tfLight;
	public static Typeface tfMedium;
	
	private static MyApp instance;
	public MyApp(){ instance = this; }
	public static Context getContext(){ return instance; }

	@Override
	public void onCreate(){
		super.onCreate();			

		tfRegular = TypefaceManager.readFont(R.raw.roboto_regular);
		tfLight = TypefaceManager.readFont(R.raw.roboto_light);
		tfMedium = TypefaceManager.readFont(R.raw.roboto_medium);
	}
	
    @Override
    public void onLowMemory() {
        System.out.println("Low Memory!!!!");
        BitmapManager.clear();
        super.onLowMemory();
    }          
}
