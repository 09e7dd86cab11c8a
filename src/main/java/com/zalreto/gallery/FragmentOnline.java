/*
 * Shows a paged grid of public online items from the web API, filtered by search text, item type
 * and sort order. The grid asks for more items through the listener callback, and each request
 * goes through an AsyncMoreDataLoader that runs it only when the loader is not already loading.
 * currentPage moves forward when a request starts and is moved back when a page is empty, fails or
 * is cancelled. Because the instance is retained, loadedItems refills a recreated view. Changing
 * the search, filter or sort restarts from page 1, while login or logout refetch the shown items
 * so like flags match the new session.
 */
package com.zalreto.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreto.LikesHelper;
import com.zalreto.OnlineItemType;
import com.zalreto.OnlineItemsSortType;
import com.zalreto.WebApiAccessor;
import com.zalreto.controls.AsyncMoreDataLoader;
import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.lists.OnlineItemsGridView;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.loader.LoginHelper;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.util.ArrayList;

public class FragmentOnline extends Fragment implements IFilterable, ISortable, OnlineItemsGridView.MoreItemsRequestListener, LoginHelper.LoginListener, LikesHelper.LikeListener, IChangeableNumColumns {
	/**
	 * Holds the next page to ask for: getNextPage returns it and then advances it, so once page 3
	 * is requested it holds 4.
	 */
	private int currentPage;
	private String searchText;
	private OnlineItemType itemType = OnlineItemType.Unknown;
	private OnlineItemsSortType sortOrder = OnlineItemsSortType.Default;
	private AsyncMoreDataLoader dataLoader=  new AsyncMoreDataLoader();
	private OnlineItemsGridView listViewMain;
	private View progressIndicator;
	private AsyncContext webApiAsyncContext;
	private WebApiAccessor webApiAccessor;
	
	/**
	 * Mirrors what the grid shows and outlives the view, so onCreateView can refill a new grid
	 * without a network call.
	 */
	private ArrayList<OnlineZalreto360Item> loadedItems = new ArrayList<OnlineZalreto360Item>();
	private int savedScrollPosition;
	
	/**
	 * The tag comes from PanoramaActivity's class name, so this fragment's errors are logged under
	 * that name.
	 */
	private static final String LOG_TAG = PanoramaActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
		
		// Built once and reused by every later view, so a single cancel() call reaches all
		// requests this fragment has started.
		if (webApiAsyncContext == null)
		{
			webApiAsyncContext = new AsyncContext();		
			webApiAccessor = new WebApiAccessor(getActivity().getApplicationContext(), webApiAsyncContext);
		}
		
		// Cleared again in onDestroy, so like events reach only a live fragment.
		LikesHelper.instance.likeListener = this;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		
		LikesHelper.instance.likeListener = null;
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        // listViewMain still refers to the grid from the last onCreateView, so the position of the
        // old view is kept.
        savedScrollPosition = listViewMain.getFirstVisiblePosition();
    }
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater,
	        ViewGroup container, Bundle savedInstanceState)
	{
		View result = layoutInflater.inflate(R.layout.gallery_online_fragment, container, false);
		
		listViewMain = (OnlineItemsGridView) result.findViewById(R.id.listViewMain);
		progressIndicator = result.findViewById(R.id.progressIndicatorOnlineGalleryFragment);
		
		listViewMain.setMoreItemsRequestListener(this);
		listViewMain.setPreviewGetter(webApiAccessor);
		
		LocalItemsManager.getInstance().addListener(listViewMain.downloadListener);
		
		// A retained instance with items refills the new grid; otherwise paging starts over from
		// page 1 with an empty list.
		if (loadedItems.size()!=0)
		{
			for (OnlineZalreto360Item item : loadedItems)
			{
				listViewMain.addItem(item);
				listViewMain.smoothScrollToPosition(savedScrollPosition);
			}	
			progressIndicator.setVisibility(View.GONE);
		}
		else
		{
			webApiAsyncContext.cancel(); // cancel any existing async requests
			loadedItems.clear();
			listViewMain.clear();
			currentPage = 1;
		}
		// A request cancelled in onDestroyView never calls notifyLoaded, so the old loader could
		// stay busy and block every later page.
		dataLoader = new AsyncMoreDataLoader();
		
		// Added for each view and removed in onDestroyView, so callbacks only arrive while a grid
		// exists.
		LoginHelper.instance.addListener(this);
		
		return result;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LocalItemsManager.getInstance().removeListener(listViewMain.downloadListener);
		
		webApiAsyncContext.cancel();
		// A cancelled page never reports back, so the next view's fresh loader asks for it again.
		if (dataLoader.isLoading())
			currentPage--;
		
		LoginHelper.instance.removeListener(this);
	}
		
	public void setSearchText(final String searchText)
	{
		this.searchText = searchText;
		refreshList();
	}
	
	private void refreshList()
	{
		// Before any view exists, only the stored values change; they are used when the first page
		// is requested.
		if (listViewMain == null) return;
		loadedItems.clear();
		listViewMain.clear();
		// Pending pages for the old query are cancelled so they cannot append to the cleared list.
		// A cancelled request never calls notifyLoaded, so a fresh loader takes the next page.
		webApiAsyncContext.cancel();
		dataLoader = new AsyncMoreDataLoader();
		currentPage = 1;
		onMoreItemsRequested();
	}

	private void loadMoreData()
	{
		dataLoader.loadIfNotLoading(new Runnable() {
			
			@Override
			public void run() {
				progressIndicator.setVisibility(View.VISIBLE);
				// The page is kept so the error handler can restore it: with currentPage at 3,
				// page 3 is requested, currentPage becomes 4, and a failure sets it back to 3.
				final int page = getNextPage();
				webApiAccessor
				.getPublicItems(
						searchText,
						itemType,
						sortOrder,
						page,
						0,
						new Action<OnlineZalreto360Item[]>() {

							@Override
							public void run(OnlineZalreto360Item[] item) {
								progressIndicator.setVisibility(View.GONE);
								dataLoader.notifyLoaded();
								if (item != null) {
									// An empty page means the end has been reached, so the counter
									// steps back and the next request asks for the same page
									// again.
									if (item.length == 0)
										currentPage--;

									for (OnlineZalreto360Item i : item) {
										// The server's like flag is copied into LikesHelper so the
										// grid can show it.
										if (i.isLiked)
										{
											LikesHelper.instance.setLike(i.getInfo().id);
										}
										
										listViewMain.addItem(i);
										loadedItems
												.add(i);
									}
								}
							}
						},
						new Action<Exception>() {

							@Override
							public void run(Exception exception) {
								Log.e(LOG_TAG, "", exception);
								// The failed page is asked for again by the next request.
								currentPage = page;
								progressIndicator.setVisibility(View.GONE);
								dataLoader.notifyLoaded();
								ToastNotifier.showMessage(getActivity().getApplicationContext(), getString(R.string.more_items_load_fail));
							}
						});
			}
		});
	}

	@Override
	public void setProperNumColumns()
	{
		int n = getResources().getInteger(R.integer.number_of_columns);
		// The grid is looked up through the activity rather than through listViewMain.
		OnlineItemsGridView list = (OnlineItemsGridView)getActivity().findViewById(R.id.listViewMain);
		list.setNumColumns(n);
	}
	
	@Override
	public void onMoreItemsRequested()
	{
		loadMoreData();
	}

	@Override
	public void setFilter(OnlineItemType itemType) {
		this.itemType = itemType;
		refreshList();
	}

	@Override
	public OnlineItemType getFilter() {
		return this.itemType;
	}
	
	@Override
	public OnlineItemsSortType getSortOrder() {
		return sortOrder;
	}

	@Override
	public void setSortOrder(OnlineItemsSortType order) {
		this.sortOrder = order;
		refreshList();
	}
	
	private int getNextPage()
	{
		// Post-increment: returns the current value and then advances the counter.
		return currentPage++;
	}

	@Override
	public void onLogin() {
		reloadItems();
	}	
	
	@Override
	public void onLogout() {
		reloadItems();
	}
	
	private void reloadItems(){
		// Like state belongs to the old session, so it is dropped before the refetch fills it
		// again.
		LikesHelper.instance.clearLikes();
		// A page still loading for the old list is cancelled and asked for again after the reload,
		// which holds the loader until it ends, so no page comes in between.
		if (dataLoader.isLoading())
			currentPage--;
		webApiAsyncContext.cancel();
		dataLoader = new AsyncMoreDataLoader();
		// The empty task only marks the loader busy, so scroll requests cannot start pages while
		// the reload runs; notifyLoaded in either callback frees it.
		dataLoader.loadIfNotLoading(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		final int firstVisiblePosition = listViewMain.getFirstVisiblePosition();
		listViewMain.clear();
		// Records how many items were shown, for example 45, and passes that count as the last
		// argument with page 1, where loadMoreData passes 0.
		int items = loadedItems.size();
		loadedItems.clear();
		progressIndicator.setVisibility(View.VISIBLE);
		webApiAccessor
		.getPublicItems(
				searchText,
				itemType,
				sortOrder,
				1,
				items,
				new Action<OnlineZalreto360Item[]>() {

					@Override
					public void run(OnlineZalreto360Item[] item) {
						progressIndicator.setVisibility(View.GONE);
						dataLoader.notifyLoaded();
						if (item != null) {

							for (OnlineZalreto360Item i : item) {
								if (i.isLiked)
									LikesHelper.instance.setLike(i.getInfo().id);
								
								listViewMain.addItem(i);
								loadedItems
										.add(i);
							}
							// Returns the user to the position they were viewing before the list
							// was cleared.
							listViewMain.smoothScrollToPosition(firstVisiblePosition);
						}
					}
				},
				new Action<Exception>() {

					@Override
					public void run(Exception exception) {
						// The list stays empty, so paging starts again from page 1.
						progressIndicator.setVisibility(View.GONE);
						currentPage = 1;
						dataLoader.notifyLoaded();
						ToastNotifier.showMessage(getActivity().getApplicationContext(), getString(R.string.network_error));
					}
				});
	}

	@Override
	public void onLiked(int itemId) {
		// Forwards like changes reported by LikesHelper so the grid can update that item.
		listViewMain.notifyLiked(itemId);
	}
}
