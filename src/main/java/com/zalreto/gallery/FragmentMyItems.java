package com.zalreto.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreto.OnlineItemType;
import com.zalreto.WebApiAccessor;
import com.zalreto.controls.AsyncMoreDataLoader;
import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.util.ArrayList;

public class FragmentMyItems extends Fragment implements OnlineItemsGridView.MoreItemsRequestListener, LoginHelper.LoginListener, IFilterable, IChangeableNumColumns {
	public WebApiAccessor webApiAccessor;
	private OnlineItemsGridView listViewMyItems;
	private View progressIndicator;
	
	/**
	 * loaded and loadedItems live on the fragment, not the view, so a recreated view is refilled
	 * from them without fetching again.
	 */
	private boolean loaded;
	private OnlineItemType itemType = OnlineItemType.Unknown;
	private int albumId = -1;
	private ArrayList<OnlineZalreto360Item> loadedItems = new ArrayList<OnlineZalreto360Item>(); 
	
	private int savedScrollPosition;
	
	private int currentPage;
	private AsyncContext webApiAsyncContext;
	private final static String LOG_TAG = FragmentMyItems.class.getName();
	private AsyncMoreDataLoader dataLoader = new AsyncMoreDataLoader();

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Saved here and scrolled back to when the view is rebuilt.
		this.savedScrollPosition = listViewMyItems.getFirstVisiblePosition();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		webApiAsyncContext = new AsyncContext();
		webApiAccessor = new WebApiAccessor(getActivity().getApplicationContext(), webApiAsyncContext);
		final View fragmentView = inflater.inflate(R.layout.gallery_myitems_fragment, container, false);
		listViewMyItems = (OnlineItemsGridView)fragmentView.findViewById(R.id.listViewMyItems);
		listViewMyItems.hideLikeButton = true;
		progressIndicator = fragmentView.findViewById(R.id.progressIndicatorOnlineGalleryFragment);
		listViewMyItems.setMoreItemsRequestListener(this);
		listViewMyItems.setPreviewGetter(webApiAccessor);
		
		LocalItemsManager.getInstance().addListener(listViewMyItems.downloadListener);
		
		if (loaded)
		{
			for (OnlineZalreto360Item item : loadedItems)
			{
				listViewMyItems.addItem(item);
				listViewMyItems.smoothScrollToPosition(savedScrollPosition);
			}
			
			progressIndicator.setVisibility(View.GONE);
		}
		else
		{
			Bundle arguments = getArguments();
			
			if (arguments != null)
			{
				// albumId stays -1 when no argument is given.
				this.albumId = arguments.getInt("albumId", -1); 
			}
			
			// Added once and kept while the view is gone, so a logout then still clears the cache.
			LoginHelper.instance.addListener(this);
			// Set before the first request, so rebuilding the view never starts a second initial
			// load.
			loaded = true;
			currentPage = 1;
			if (LoginHelper.instance.isLoggedIn())
			{
				onLogin();
			}
			else
			{
				onLogout();
			}
		}
		
		return fragmentView;
	}
	
	@Override
	public void setProperNumColumns() {
		int numColumns = getResources().getInteger(R.integer.number_of_columns);
		OnlineItemsGridView listViewMyItems = (OnlineItemsGridView)getActivity().findViewById(R.id.listViewMyItems); 
		listViewMyItems.setNumColumns(numColumns);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalItemsManager.getInstance().removeListener(listViewMyItems.downloadListener);
		webApiAsyncContext.cancel();
		// Cleared after cancel; a new context is made in the next onCreateView.
		webApiAsyncContext = null;
		// A cancelled page never reports back, so the next view asks for it again through a fresh
		// loader.
		if (dataLoader.isLoading())
			currentPage--;
		dataLoader = new AsyncMoreDataLoader();
	}

	/**
	 * Returns the current page, then advances; the first call after a reset gives 1.
	 */
	private int getNextPage()
	{
		return currentPage++;
	}

	private void loadMoreData() {
		// Requests go through dataLoader; each outcome calls notifyLoaded when it is done.
		dataLoader.loadIfNotLoading(new Runnable() {
			@Override
			public void run() {
				// Nothing is requested while logged out.
				if (!LoginHelper.instance.isLoggedIn())
				{
					dataLoader.notifyLoaded();
					return;
				}
				
				progressIndicator.setVisibility(View.VISIBLE);
				final int page = getNextPage();

				webApiAccessor.getMyItems(
						page,
						itemType,
						albumId,
						new Action<OnlineZalreto360Item[]>() {
							@Override
							public void run(OnlineZalreto360Item[] args) {
								progressIndicator.setVisibility(View.GONE);
								dataLoader.notifyLoaded();
								if(args==null)return;
								// An empty page rolls the counter back, so the next request asks
								// for it again. After pages 1 and 2, page 3 comes back empty and
								// currentPage returns to 3.
								if (args.length == 0){
									currentPage--;
								}

								for (OnlineZalreto360Item item : args)
								{
									listViewMyItems.addItem(item);
									loadedItems.add(item);
								}
							}
						}, 
						new Action<Exception>() {
							@Override
							public void run(Exception arg) {
								Log.e(LOG_TAG, "", arg);
								// The failed page is asked for again by the next request.
								currentPage = page;
								progressIndicator.setVisibility(View.GONE);
								dataLoader.notifyLoaded();
								ToastNotifier.showMessage(getActivity(),
										getString(R.string.preview_load_fail));
							}
						});
			}
		});
	}
	
	@Override
	public void onMoreItemsRequested() {
		if (LoginHelper.instance.isLoggedIn())
		{
			loadMoreData();
		}
	}
	
	@Override
	public void onLogin() {
		// With the view gone nothing is requested; the next view's empty grid asks for page 1.
		if (getView() != null)
			loadMoreData();
	}
	
	@Override
	public void onLogout() {
		// Clears the cache and list and resets paging and the loader; loaded stays true, so the next
		// login loads page 1 into the existing view.
		loadedItems.clear();
		listViewMyItems.clear();
		currentPage = 1;
		// A page still loading for the previous user is dropped with its loader.
		if (webApiAsyncContext != null)
			webApiAsyncContext.cancel();
		dataLoader = new AsyncMoreDataLoader();
	}
	
	/**
	 * Used when the filter changes: starts again from page 1 with the new itemType.
	 */
	private void refreshList()
	{
		loadedItems.clear();
		listViewMyItems.clear();
		// A page still loading for the old filter is cancelled so it cannot fill the cleared list,
		// and a fresh loader takes the first page.
		webApiAsyncContext.cancel();
		dataLoader = new AsyncMoreDataLoader();
		currentPage = 1;
		loadMoreData();
	}
	
	@Override
	public void setFilter(OnlineItemType type) 
	{
		this.itemType = type;
		refreshList();
	}

	@Override
	public OnlineItemType getFilter() {
		return itemType;
	}
}
