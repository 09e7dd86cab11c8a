/*
 * Wires up the app's singletons at startup: it clears leftover temp files, loads local items, and
 * sets up login, notifications, the main-loop dispatcher and the bitmap helper. It clears the temp
 * files again on termination.
 */
package com.zalreto.globals;

import android.app.Application;

import com.zalreto.LikesHelper;
import com.zalreto.MainLoopDispatcher;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.downloads.NotificationsHelper;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.BitmapHelper;
import com.zalreto.utils.io.TempFilesContext;

public class TheApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		TempFilesContext.clearTempDirectory(getApplicationContext());
		
		LocalItemsManager.init(getApplicationContext());
		LocalItemsManager.getInstance().loadLocalItems();
		
		LoginHelper.init(getApplicationContext());
		// Registered right after LoginHelper.init, so LikesHelper.instance is a listener of
		// LoginHelper from startup.
		LoginHelper.instance.addListener(LikesHelper.instance);
		
		NotificationsHelper.init(getApplicationContext());
		
		MainLoopDispatcher.init(getApplicationContext());
		
		BitmapHelper.init();
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
		TempFilesContext.clearTempDirectory(getApplicationContext());
	}

}
