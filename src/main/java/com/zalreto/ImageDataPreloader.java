/*
 * Gets an image item ready for the viewer by putting a file path under the "path" extra. If the
 * item is already downloaded, its stored path is used at once. Otherwise WebApiAccessor fetches
 * the image into a temp-files folder named after the item id, and the returned async context lets
 * the caller cancel that fetch.
 */
package com.zalreto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.Cancellable;

import java.io.IOException;

public class ImageDataPreloader extends DataPreloader {
	private int id;
	private String password;
	
	private static final String LOG_TAG = ImageDataPreloader.class.getName();
	
	public ImageDataPreloader( Context _context, int _id, String _password ) {
		super(_context);
		id = _id;
		password = _password;
	}
	
	@Override
	public Cancellable startLoading ( final Bundle intentExtras, final Runnable onCompleted, final Action<Exception>onError ) {
		// A local hit completes synchronously and returns Cancellable.dummy, because no background
		// work was started.
		if ( LocalItemsManager.getInstance().isItemDownloaded(id) ) {
			intentExtras.putString("path", LocalItemsManager.getInstance().getLocalItem(id).getPath() );
			onCompleted.run();
			return Cancellable.dummy;
		}
		
		AsyncContext async = new AsyncContext();
		TempFilesContext tempFiles = new TempFilesContext(context, "preloader_data/" + id );
		
		// Cancelling the async context also notifies the temp-files context through its listener.
		async.addOnCancelledListener( tempFiles.getOnCancelledListener() );
		
		WebApiAccessor webApi = new WebApiAccessor( context, async );
		try {
			webApi.getImage( tempFiles, id, password, new Action<String>() {
				public void run( String path ) {
					intentExtras.putString( "path", path );
					onCompleted.run();
				}
			}, onError );
		} catch (IOException exp) {
			Log.e( LOG_TAG, "", exp );
			onError.run( exp );
		}
		return async;
	}
}
