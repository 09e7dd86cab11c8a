/*
 * Lists items stored on the device. A tap opens the item in the activity its descriptor names, and
 * a long press offers deletion through `FileDeleteDialog`. A listener on `LocalItemsManager` adds
 * newly found items to the grid and removes deleted ones. All items, those loaded at start and
 * those added later, load through the one `itemsLoadContext` made for this view, which
 * `onDestroyView` cancels.
 */
package com.zalreto.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalreto.controls.DownloadedZalreto360Item;
import com.zalreto.controls.lists.DownloadedOnlineItemsGridView;
import com.zalreto.downloads.DownloadListener;
import com.zalreto.downloads.LocalItemDescriptor;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

public class FragmentLocal extends Fragment implements IChangeableNumColumns {

	private DownloadedOnlineItemsGridView localItemsGrid;
	/**
	 * Called by `LocalItemsManager` only while registered, which is from `onCreateView` to
	 * `onDestroyView`. New items use the current view's `itemsLoadContext` and the application
	 * context.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onLocalItemDiscovered(LocalItemDescriptor descriptor) {
        	Context appContext = getActivity().getApplicationContext();
            DownloadedZalreto360Item item = new DownloadedZalreto360Item(itemsLoadContext, descriptor, appContext);
            localItemsGrid.addItem(item);
        }
        
        @Override
        public void onItemDeleted(DownloadedZalreto360Item item){
        	localItemsGrid.removeItem(item);
        }
    };
	private AsyncContext itemsLoadContext;
	private View noItemsPanel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final View fragmentView = inflater.inflate(R.layout.gallery_local_fragment, container, false);
		noItemsPanel = fragmentView.findViewById(R.id.panelNoItems);
		localItemsGrid = (DownloadedOnlineItemsGridView) fragmentView.findViewById(R.id.listViewMain);
		localItemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(
	    			AdapterView<?> parent,
	    			View v,
	    			int position,
	    			long id)
	    	{
	    		final DownloadedZalreto360Item item = (DownloadedZalreto360Item) parent.getItemAtPosition(position);
	    		final LocalItemDescriptor itemDescriptor = item.getItemDescriptor();
	    		
	    		// The descriptor picks the activity and adds its own extras. For a
	    		// `PanoramaLocalItemDescriptor` this opens `PanoramaActivity` with "path" next to
	    		// "item_info".
	    		Intent intent = new Intent(getActivity(), itemDescriptor.getActivityClass());
	    		intent.putExtra("item_info", itemDescriptor.getItemInfo());
	    		
	    		itemDescriptor.fillIntentExtras(intent);
	    		
	    		getActivity().startActivity(intent);
	        }
		});
		localItemsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent,View view,int position, long id) 
		    {
		    	Log.v("long clicked","pos: " + position);
		        final DownloadedZalreto360Item item = (DownloadedZalreto360Item) parent.getItemAtPosition(position);
		        
		        // `newInstance` is called before `show` because the dialog reads the item when it
		        // builds its view.
		        FileDeleteDialog dialog = new FileDeleteDialog();
		        dialog.newInstance(getActivity(), item);
		        dialog.show(getActivity().getSupportFragmentManager(), null);
		        // Returning true consumes the long press, so no click follows it.
		        return true;
		    }
		});
		itemsLoadContext = new AsyncContext();
		
		// Registered before the initial list is read, so items found from this point on also reach
		// the grid.
		LocalItemsManager.getInstance().addListener(downloadListener);
		
		final LocalItemDescriptor[] allItems = LocalItemsManager.getInstance().getAllLocalPanoramas();
		
		for (LocalItemDescriptor itemDescriptor : allItems)
		{
			DownloadedZalreto360Item item = new DownloadedZalreto360Item(itemsLoadContext, itemDescriptor, getActivity().getApplicationContext());
			localItemsGrid.addItem(item);
		}
		
		// Hides the no-items panel when at least one local panorama existed at creation; a count
		// of 0 shows it.
		if (allItems.length != 0)
		{
			noItemsPanel.setVisibility(View.GONE);
		}
		else
		{
			noItemsPanel.setVisibility(View.VISIBLE);
		}
		
		return fragmentView;
	}
	
	@Override
	public void setProperNumColumns() {
		// The column count comes from a resource integer, so it can change with the screen
		// configuration. The grid is found through the activity's view tree.
		int numColumns = getResources().getInteger(R.integer.number_of_columns);
		DownloadedOnlineItemsGridView listViewMyItems = (DownloadedOnlineItemsGridView)getActivity().findViewById(R.id.listViewMain); 
		listViewMyItems.setNumColumns(numColumns);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Unregistering first stops callbacks from creating items with the context that is
		// cancelled next.
		LocalItemsManager.getInstance().removeListener(downloadListener);
		// The next view makes a new context for its own items.
		itemsLoadContext.cancel();
	}
}
