/*
 * Asks the user to confirm deleting a downloaded item. The item is set through `newInstance` on a
 * first showing. When the system recreates the dialog, the item is rebuilt from the id that
 * `onSaveInstanceState` stored. Cancel only dismisses the dialog. OK dismisses it and then asks
 * `LocalItemsManager` to delete the item, logging any `IOException`.
 */
package com.zalreto.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalreto.controls.DownloadedZalreto360Item;
import com.zalreto.downloads.LocalItemsManager;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto360.android.R;

import java.io.IOException;

public class FileDeleteDialog extends DialogFragment {
	
	private Context context;
	private DownloadedZalreto360Item item;
	private final static String LOG_TAG = FileDeleteDialog.class.getName();
	
	/**
	 * Must be called before `show`, because on a first creation `onCreateDialog` reads the item
	 * set here, with no saved state to fall back on.
	 */
	public void newInstance(Context context, DownloadedZalreto360Item item) {
        this.context = context;
        this.item = item;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		// A dialog that the system recreates, e.g. after a rotation, finds its item again by id.
		if (savedInstanceState != null) {
			context = activity;
			item = new DownloadedZalreto360Item(new AsyncContext(),
					LocalItemsManager.getInstance().getLocalItem(savedInstanceState.getInt("itemId")), activity);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();

		View view = inflater.inflate(R.layout.file_delete_dialog, null);
		TextView textView = (TextView) view.findViewById(R.id.textViewTitle);

		// Fills the confirmation message with the item's name, read through its descriptor.
		textView.setText(getString(R.string.delete_confirmation_msg, item.getItemDescriptor().getItemInfo().name));
		builder.setView(view);
		
		builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileDeleteDialog.this.dismiss();
                    }
                });
		
		final DialogInterface.OnClickListener onOKButtonClickedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	FileDeleteDialog.this.dismiss();

				try {
					LocalItemsManager.getInstance().deleteItem(item);
				} catch (IOException e) {
					Log.e(LOG_TAG, "", e);
				}
            }
        };
		
        // `getButton` returns the button only after the dialog is shown, so the OK handler is
        // attached in `onShow` below. Setting it with `setOnClickListener` means that handler runs
        // on each click, not the dialog's built-in listener.
        builder.setPositiveButton(R.string.dialog_ok, null);
        final AlertDialog alertDialog = builder.create();
    	
    	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(final DialogInterface dialog) {
		        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        positiveButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		            	// Passes 0 as `which` because the listener ignores it.
		            	onOKButtonClickedListener.onClick(dialog, 0);
		        	}
		        });
		    }
		});
        
        return alertDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the id. The recreated dialog looks it up in `LocalItemsManager`, so the item
		// must still be listed there.
		outState.putInt("itemId", item.getItemDescriptor().getItemInfo().id);
	}
}
