/*
 * Application subclass with an empty onCreate and a static helper returning the external storage
 * root as a path string.
 */
package com.dordelia.fish;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class MyApplication extends Application {

	@Override
	  public void onCreate() {
	}
  
  public static String getCachePath()
  {
	  File externalStorageDirectory = Environment.getExternalStorageDirectory();
	  return externalStorageDirectory.toString();
  }

}
