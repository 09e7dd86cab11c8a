/*
 * Shows one download's progress as a system notification and updates it in place. `init` must run
 * before any instance is built, because it stores the context and `NotificationManager` in static
 * fields that every constructor and every post rely on. Each instance keeps one builder. `setData`
 * gives it a title and an icon, then `setProgress`, `setError` and `setDone` rewrite its text,
 * progress bar and tap target and post it under the same id, so each post replaces the previous
 * one. `cancel` removes it.
 */
package com.zalreto.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.gallery.GalleryActivity;
import com.zalreto.utils.StringUtils;
import com.zalreto360.android.R;

public class NotificationsHelper {
	/**
	 * Shared by all instances and set only by `init`; it is null until then.
	 */
	private static Context context;
	static NotificationManager manager;
	private final NotificationCompat.Builder builder;
	private int id;
	
	/**
	 * The tap opens `GalleryActivity` with "target_id". Using the id as the request code keeps the
	 * `PendingIntent`s for different downloads apart, and `FLAG_UPDATE_CURRENT` swaps the extras
	 * of an existing one that has the same id.
	 */
	public NotificationsHelper(int id)
	{
		this.id = id;
		builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(PendingIntent.getActivity(
		        context, 
		id, 
		new Intent(context, GalleryActivity.class).putExtra("target_id", id), 
		PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void init(Context context)
	{
		NotificationsHelper.context = context;
		NotificationsHelper.manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void setProgress(float progress, long done, long total)
	{
		// The progress is scaled to a 0–100 bar and the cast truncates it, so 0.375 shows as 37.
		builder.setProgress(100, (int)(progress * 100), false);
		builder.setContentText(StringUtils.getDownloadedText(done, total));
    	// Rebuilds the tap target, this time with `FLAG_ACTIVITY_NEW_TASK`, so after the first
    	// progress post the gallery opens in a new task.
    	builder.setContentIntent(
    			PendingIntent.getActivity(
    					context, 
    					id, 
    					(new Intent(context, GalleryActivity.class))
    					.putExtra("target_id", id)
    					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 
    					PendingIntent.FLAG_UPDATE_CURRENT));
    	manager.notify(id, builder.build());
	}
	
	public void setError(Exception err)
	{
		builder.setContentText("Error occurred.");
		// A maximum of 0 that is not indeterminate removes the progress bar.
		builder.setProgress(0, 0, false);
    	manager.notify(id, builder.build());
	}
	
	/**
	 * Changes only the builder and posts nothing; the title and icon appear on the next
	 * `showOrUpdate` or progress post.
	 */
	public void setData(String title, int iconId)
	{
		builder.setContentTitle(title);
		builder.setSmallIcon(iconId);
	}
	
	public void showOrUpdate()
	{
		manager.notify(id, builder.build());
	}
	
	/**
	 * Points the tap at `clz` with the file path and item info in place of the gallery. It clears
	 * the byte-count text and the bar, and shows the formatted "downloaded" title.
	 */
	public void setDone(String title, String path, Class<?> clz, Zalreto360ItemInfo itemInfo) 
	{
    	Intent notificationIntent = new Intent(context, clz);
    	notificationIntent.putExtra("path", path);
    	notificationIntent.putExtra("item_info", itemInfo);

    	PendingIntent pendingIntent = 
    			PendingIntent.getActivity(
    					context, 
    					id, 
    					notificationIntent, 
    					PendingIntent.FLAG_UPDATE_CURRENT);

    	builder.setContentIntent(pendingIntent);
		builder.setContentTitle(context.getString(R.string.item_downloaded, title));
		builder.setContentText(null);
		builder.setProgress(0, 0, false);
    	manager.notify(id, builder.build());
	}

	public void cancel() {
		manager.cancel(id);
	}
}
