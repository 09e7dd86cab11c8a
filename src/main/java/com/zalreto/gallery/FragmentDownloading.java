/*
 * Shows downloads in progress. On view creation the grid is filled with the `RunningDownloadInfo`
 * records that `LocalItemsManager` currently holds, and the grid's own download listener is then
 * registered to receive later changes. `onDestroyView` unregisters that listener and cancels the
 * async context made for the view.
 */
package com.zalreto.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreto.WebApiAccessor;
import com.zalreto.controls.DownloadingGridView;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.downloads.RunningDownloadInfo;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.util.ArrayList;

public class FragmentDownloading extends Fragment {
	private WebApiAccessor webApiAccessor;
	private AsyncContext webApiAsyncContext;

	private DownloadingGridView downloadingGridView;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) 
	{
		final View fragmentView = inflater.inflate(R.layout.gallery_downloading_fragment, container, false);
		downloadingGridView = (DownloadingGridView)fragmentView.findViewById(R.id.gridViewDownloading);
		webApiAsyncContext = new AsyncContext();
		webApiAccessor = new WebApiAccessor(getActivity().getApplicationContext(), webApiAsyncContext);
		
		// Takes a list of what is downloading now. Downloads started later reach the grid only
		// through the listener added below.
		final ArrayList<RunningDownloadInfo> downloads = LocalItemsManager.getInstance().getDownloadingItems();
		
		for (RunningDownloadInfo downloadInfo : downloads)
		{
			downloadingGridView.addItem(downloadInfo);
		}
		
		LocalItemsManager.getInstance().addListener(downloadingGridView.downloadListener);
		
		return fragmentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Must pair with the `addListener` in `onCreateView`. Otherwise the manager keeps calling
		// into a grid whose view is gone, and each new view adds one more listener.
		LocalItemsManager.getInstance().removeListener(downloadingGridView.downloadListener);
		webApiAsyncContext.cancel();
	}
}
