/*
 * Keeps the app-wide list of items stored on the device and the downloads still in progress, and
 * tells registered listeners about starts, progress, stops, deletions and newly found items. init
 * must run once before getInstance returns anything, and loadLocalItems must run before the
 * lookups because the list is null until then. Each download wires result, error, progress and
 * cancel callbacks that move the temp files into place, write any sidecar file, reload the item
 * from disk and update both a notification and the runningDownloads map. Per-type work is
 * delegated to a shared ItemsManager strategy for images and for panoramas.
 */
package com.zalreto.downloads;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalreto.ImageViewActivity;
import com.zalreto.MainLoopDispatcher;
import com.zalreto.OnlineItemType;
import com.zalreto.WebApiAccessor;
import com.zalreto.controls.DownloadedZalreto360Item;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.panorama.PanoramaActivity;
import com.zalreto.panorama.loader.CouldNotParseXmlException;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PanoramaLoadHelper;
import com.zalreto.panorama.loader.UnexpectedFileUuidException;
import com.zalreto.utils.Stopwatch;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.IoHelper;
import com.zalreto.utils.io.IoProgressListener;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CompositeCancellable;
import com.zalreto.utils.tasks.ThreadsHelper;
import com.zalreto360.android.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;

public class LocalItemsManager {

	// ********************* Static fields *********************//
	private static LocalItemsManager instance;
	private static final String LOG_TAG = LocalItemsManager.class.getName();

	// ************************* Fields ************************//
	private final Context context;
	/**
	 * Used as a set compared by reference: listeners that override equals still register
	 * separately, and adding the same object twice keeps one entry.
	 */
	private IdentityHashMap<DownloadListener, DownloadListener> listeners = new IdentityHashMap<DownloadListener, DownloadListener>();
	/**
	 * Keyed by item id; an entry exists from the end of startDownloading until the result, an
	 * error or a cancel removes it, and isItemDownloading checks exactly this.
	 */
	private HashMap<Integer, RunningDownload> runningDownloads = new HashMap<Integer, RunningDownload>();
	/**
	 * Null until loadLocalItems runs, so that call must come before isItemDownloaded, getLocalItem
	 * and the image neighbour lookups.
	 */
	private ArrayList<LocalItemDescriptor> localItems;

	// ****************** Construction/destruction *****************//
	public LocalItemsManager(Context context) {
		this.context = context;
	}

	// ****************** Property accessors **********************//
	public static LocalItemsManager getInstance() {
		return instance;
	}

	// ************************** Methods **************************//
	public static void init(Context context) {
		instance = new LocalItemsManager(context);
	}

	public void addListener(DownloadListener listener) {
		listeners.put(listener, listener);
	}

	public void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * getExternalFilesDir returns null when external storage is unavailable, so the internal files
	 * directory is the fallback; files saved under one base are not looked for under the other.
	 */
	public File getLocalPath() {
		File path = context.getExternalFilesDir(null);
		if (path != null) {
			return path;
		}
		return context.getFilesDir();
	}

	/**
	 * Rebuilds the list from disk with all images first and then all panoramas; getNextImage and
	 * getPreviousImage walk this order, with later downloads appended at the end.
	 */
	public void loadLocalItems() {
		localItems = new ArrayList<LocalItemDescriptor>();
		String path = getLocalPath().getAbsolutePath();

		localItems.addAll(Arrays.asList(ItemsManager.forType(
				OnlineItemType.Image).loadLocalItems(path)));
		localItems.addAll(Arrays.asList(ItemsManager.forType(
				OnlineItemType.Panorama).loadLocalItems(path)));
	}

	public boolean isItemDownloadedOrDownloading(int id) {
		return isItemDownloading(id) || isItemDownloaded(id);
	}

	public boolean isItemDownloaded(int id) {
		for (LocalItemDescriptor localItemDescriptor : localItems) {
			if (id == localItemDescriptor.getItemInfo().id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a snapshot array holding every local item of both types, so later changes to the
	 * list do not affect it.
	 */
	public LocalItemDescriptor[] getAllLocalPanoramas() {
		return localItems.toArray(new LocalItemDescriptor[localItems.size()]);
	}

	/**
	 * Unknown ids are ignored; for a running download this runs the composite built in
	 * startDownloading, including the callback that clears the notification and reports Cancelled.
	 */
	public void cancelDownloading(int id) {
		RunningDownload download = runningDownloads.get(id);
		if (download != null) {
			download.cancellable.cancel();
		}
	}

	public void startDownloading(DownloadStartInfo info) throws IOException {
		ThreadsHelper.assertMainThread();

		final int itemId = info.info.id;
		final OnlineItemType itemType = info.info.itemType;
		final ItemsManager manager = ItemsManager.forType(itemType);
		final String uiName = info.info.name;
		final String password = info.password;

		// The notification is tied to the item id and shows the type's marker icon.
		final NotificationsHelper notificationsHelper = new NotificationsHelper(
				itemId);
		notificationsHelper
				.setData(context.getString(R.string.item_downloading_title,
						uiName), ItemsManager.forType(itemType).getMarkerId());
		notificationsHelper.showOrUpdate();

		// Shared by the move-failure path and the network-error path: it logs and puts the error
		// into the notification.
		final Action<Exception> errorHandler = new Action<Exception>() {

			@Override
			public void run(Exception arg) {
				Log.e(LOG_TAG, "", arg);
				notificationsHelper.setError(arg);
			}
		};

		AsyncContext asyncContext = new AsyncContext();

		WebApiAccessor webApiAccessor = new WebApiAccessor(context,
				asyncContext);

		TempFilesContext tempFilesContext = new TempFilesContext(context,
				"Downloads");

		// Throttles progress reporting in the listener below.
		final Stopwatch notificationStopwatch = new Stopwatch();

		String previewLink = info.previewLink;

		Action<WebApiAccessor.DownloadItemResult> action = new Action<WebApiAccessor.DownloadItemResult>() {

			@Override
			public void run(final WebApiAccessor.DownloadItemResult result) {

				// Removing the entry first makes isItemDownloading false before listeners hear of
				// completion.
				RunningDownload download = runningDownloads.remove(itemId);

				// Final layout is base/typeDir/id plus a sibling .preview file; for example image
				// 42 lands in base/Images/42 and base/Images/42.preview.
				File itemFile = new File(getLocalPath(), manager.getDownloadPath() + '/' + itemId);
				File previewFile = new File(getLocalPath(), manager.getDownloadPath() + '/' + itemId + ".preview");
				// A failed move leaves the error in the notification and no item to load below.
				try {
					IoHelper.move(result.itemFile, itemFile);
					IoHelper.move(result.previewFile, previewFile);

					// For images this writes base/Images/42.info, which loadImage needs; for
					// panoramas it does nothing.
					manager.postDownloaded(info.info, getLocalPath()
							.getAbsolutePath());

					notificationsHelper.setDone(uiName, itemFile.getAbsolutePath(),
							manager.getShowActivityClass(), info.info);
				} catch (final IOException e) {
					Log.e(LOG_TAG, "", e);
					errorHandler.run(e);
				}

				try {
					// Reading the moved file back builds the same descriptor type that
					// loadLocalItems would, so a fresh download and a rescanned item look alike.
					LocalItemDescriptor localDescriptor = manager
							.loadItem(itemFile);
					// A null descriptor is turned into an exception so it lands in the catch
					// below, where listeners only hear that the download stopped.
					if (localDescriptor == null)
						throw new RuntimeException();
					localItems.add(localDescriptor);

					// Each listener first receives the new item, then the stop event with the
					// state set to Completed.
					for (final DownloadListener downloadListener : listeners
							.keySet()) {
						downloadListener.onLocalItemDiscovered(localDescriptor);

						download.runningDownloadInfo.state = DownloadState.Completed;
						
						downloadListener
								.onItemDownloadStopped(download.runningDownloadInfo);
					}
				} catch (Exception ex) {
					Log.e(LOG_TAG, "", ex);
					for (final DownloadListener downloadListener : listeners.keySet()) {
						downloadListener.onItemDownloadStopped(download.runningDownloadInfo);
					}
				}
			}

		};

		// Network failure: the entry is dropped and the user sees the error in the notification
		// and a toast; listeners are not called on this path.
		Action<Exception> errorAction = new Action<Exception>() {

			@Override
			public void run(final Exception arg) {

				runningDownloads.remove(itemId);

				errorHandler.run(arg);
				Log.e(LOG_TAG, "", arg);
				ToastNotifier.showMessage(context,
						context.getString(R.string.network_error));
			}
		};

		IoProgressListener progressListener = new IoProgressListener() {

			@Override
			public void onProgress(long done, long total) {
				// Calls are dropped until the stopwatch shows at least 400 since its last reset,
				// which limits how often listeners and the notification refresh.
				if (notificationStopwatch.getElapsed() < 400) {
					return;
				}

				notificationStopwatch.reset();

				RunningDownload download = runningDownloads.get(itemId);
				// Float division: done 250 of total 1000 gives 0.25; a total of 0 gives NaN or
				// Infinity rather than an exception.
				final float progress = (float) done / total;
				// Progress that arrives after the entry was removed by completion or cancel is
				// ignored.
				if (download != null) {

					download.runningDownloadInfo.progress = progress;
					download.runningDownloadInfo.done = done;
					download.runningDownloadInfo.total = total;

					for (final DownloadListener downloadListener : listeners
							.keySet()) {
						downloadListener
								.onItemDownloadProgress(download.runningDownloadInfo);
					}

					notificationsHelper.setProgress(progress, done, total);
				}
			}
		};

		MainLoopDispatcher mainLoopDispatcher = new MainLoopDispatcher(context);
		Cancellable downloading = webApiAccessor.downloadItem(tempFilesContext,
				itemId, previewLink, password, action, errorAction,
				progressListener, mainLoopDispatcher);

		// Cancelling the composite both stops the network download and runs the cleanup below.
		CompositeCancellable compositeCancellable = new CompositeCancellable();
		compositeCancellable.add(downloading);
		compositeCancellable.add(new Cancellable() {

			@Override
			public void cancel() {
				notificationsHelper.cancel();

				RunningDownload download = runningDownloads.remove(itemId);
				download.runningDownloadInfo.state = DownloadState.Cancelled;

				for (final DownloadListener downloadListener : listeners
						.keySet()) {
					downloadListener.onItemDownloadStopped(download.runningDownloadInfo);
				}
			}
		});

		// Listeners hear of the start before the entry is stored, so inside onItemDownloadStarted
		// isItemDownloading(itemId) still returns false.
		RunningDownload download = new RunningDownload(compositeCancellable,
				itemId, info.previewLink);

		for (final DownloadListener downloadListener : listeners.keySet()) {
			downloadListener.onItemDownloadStarted(download.runningDownloadInfo);
		}
		runningDownloads.put(itemId, download);
	}

	/**
	 * Removes the item's files, drops it from the list, tells listeners and lets the type manager
	 * remove its sidecar; file errors are only logged, so the later steps still run.
	 */
	public void deleteItem(DownloadedZalreto360Item item) throws IOException {

		LocalItemDescriptor localItem = item.getItemDescriptor();

		final int id = localItem.getItemInfo().id;
		final ItemsManager manager = ItemsManager.forType(localItem.getItemInfo().itemType);

		Action<Exception> errorHandler = new Action<Exception>() {

			@Override
			public void run(Exception arg) {
				Log.e(LOG_TAG, "", arg);
			}
		};

		File itemFile = new File(getLocalPath(), manager.getDownloadPath() + '/' + id);
		File previewFile = new File(getLocalPath(), manager.getDownloadPath() + '/' + id + ".preview");
		try {
			IoHelper.remove(itemFile);
			IoHelper.remove(previewFile);
		} catch (final IOException e) {
			Log.e(LOG_TAG, "", e);
			errorHandler.run(e);
		}

		// Removal uses equals, which ImageLocalItemDescriptor and LocalItemDescriptor do not
		// override, so for images the item must hold the same instance stored in localItems.
		localItems.remove(localItem);

		for (final DownloadListener downloadListener : listeners.keySet()) {
			downloadListener.onItemDeleted(item);
		}
		
		// For images this deletes base/Images/id.info after the listeners have run; for panoramas
		// it does nothing.
		manager.postDeleted(localItem.getItemInfo(),
				getLocalPath().getAbsolutePath());
	}

	/**
	 * Builds a new list on each call; its order follows HashMap iteration and is not specified.
	 */
	public ArrayList<RunningDownloadInfo> getDownloadingItems() {
		ArrayList<RunningDownloadInfo> items = new ArrayList<RunningDownloadInfo>();
		for (final RunningDownload download : runningDownloads.values()) {
			items.add(download.runningDownloadInfo);
		}
		return items;
	}

	public boolean isItemDownloading(int id) {
		return runningDownloads.get(id) != null;
	}

	public LocalItemDescriptor getLocalItem(int id) {
		for (LocalItemDescriptor localItemDescriptor : localItems) {
			if (id == localItemDescriptor.getItemInfo().id) {
				return localItemDescriptor;
			}
		}
		return null;
	}

	/**
	 * Linear scan by id; returns the first match, or -1 when no item has that id.
	 */
	private int getItemIndexInArray(int itemId) {
		for (int i = 0; i < localItems.size(); i++) {
			if (localItems.get(i).getItemInfo().id == itemId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the first Image after the given item. With the list [image 5, image 9, pano 3],
	 * getNextImage(5) finds index 0 and returns image 9, while getNextImage(9) finds nothing and
	 * returns null, as does an unknown id.
	 */
	public ImageLocalItemDescriptor getNextImage(int itemId) {
		int index = getItemIndexInArray(itemId);
		int nextIndex = -1;
		if (index >= 0) {
			for (int i = index + 1; i < localItems.size(); i++) {
				if (localItems.get(i).getItemInfo().itemType == OnlineItemType.Image) {
					nextIndex = i;
					break;
				}
			}

		}
		// A match is always at index + 1 or later, hence at least 1, so a value above 0 means one
		// was found.
		if (nextIndex > 0) {
			// The id lookup returns the first item with that id; the cast holds for Image items
			// built by ImageItemsManager.
			return (ImageLocalItemDescriptor) getLocalItem(localItems.get(
					nextIndex).getItemInfo().id);
		}
		return null;
	}

	/**
	 * Mirror of getNextImage walking backwards; with [image 5, image 9], getPreviousImage(9)
	 * returns image 5, while an item at index 0 or an unknown id gives null.
	 */
	public ImageLocalItemDescriptor getPreviousImage(int itemId) {
		int index = getItemIndexInArray(itemId);
		int previousIndex = -1;
		if (index > 0) {
			for (int i = index - 1; i >= 0; i--) {
				if (localItems.get(i).getItemInfo().itemType == OnlineItemType.Image) {
					previousIndex = i;
					break;
				}
			}

		}
		if (previousIndex >= 0) {
			return (ImageLocalItemDescriptor) getLocalItem(localItems.get(
					previousIndex).getItemInfo().id);
		}
		return null;
	}

	public RunningDownloadInfo getDownloadInfo(int id) {
		RunningDownload download = runningDownloads.get(id);
		if (download != null) {
			return download.runningDownloadInfo;
		}
		return null;
	}

	/**
	 * Unchecked wrapper that lets loader failures leave methods without a throws clause, such as
	 * loadItem and loadLocalItems.
	 */
	private static class ItemLoadException extends RuntimeException {
		private ItemLoadException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Per-type strategy; forType returns one shared instance per type and null for any other type.
	 */
	private static abstract class ItemsManager {
		private static PanoramaItemsManager panoramaItemsManager = new PanoramaItemsManager();
		private static ImageItemsManager imageItemsManager = new ImageItemsManager();

		public static ItemsManager forType(OnlineItemType type) {
			if (type == OnlineItemType.Panorama) {
				return panoramaItemsManager;
			} else if (type == OnlineItemType.Image) {
				return imageItemsManager;
			}
			return null;
		}

		public abstract LocalItemDescriptor[] loadLocalItems(
				String localPathBase);

		public abstract LocalItemDescriptor loadItem(File itemFile);

		public abstract Class getShowActivityClass();

		public abstract void postDownloaded(Zalreto360ItemInfo info,
				String localPathBase);

		public abstract void postDeleted(Zalreto360ItemInfo info,
				String localPathBase);

		public abstract String getDownloadPath();
		
		public abstract int getMarkerId();
	}

	private static class ImageItemsManager extends ItemsManager {

		@Override
		public LocalItemDescriptor loadItem(File itemFile) {
			return loadImage(itemFile);
		}

		/**
		 * Expects a sibling file named path.info; returns null when the image is missing or the
		 * info file cannot be read.
		 */
		private ImageLocalItemDescriptor loadImage(File imageFile) {
			if (!imageFile.exists()) {
				return null;
			}

			File infoFile = new File(imageFile.getPath() + ".info");
			File previewFile = new File(imageFile.getPath() + ".preview");
			// Without a separate preview the image itself serves as its preview.
			if(!previewFile.exists()) previewFile=imageFile;
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(infoFile);
				DataInputStream dataInputStream = new DataInputStream(
						inputStream);
				Zalreto360ItemInfo itemInfo = Zalreto360ItemInfo
						.readBinary(dataInputStream);
				dataInputStream.close();
				
				return new ImageLocalItemDescriptor(itemInfo, previewFile.getPath(), imageFile.getPath());
			} catch (IOException e) {
				Log.e(LOG_TAG, "", e);
			}
			return null;
		}

		@Override
		public LocalItemDescriptor[] loadLocalItems(String localPathBase) {
			// Each .info file marks one image: base/Images/42.info leads to base/Images/42, and
			// entries whose load returns null are skipped.
			File path = new File(localPathBase, "Images");
			if (!path.exists()) {
				return new LocalItemDescriptor[0];
			}
			File[] infoFiles = path.listFiles(IoHelper.extensionFilter(".info"));
			ArrayList<LocalItemDescriptor> localItems = new ArrayList<LocalItemDescriptor>();
			for (File infoFile : infoFiles) {
				LocalItemDescriptor localItemDescriptor = loadImage(new File(
						IoHelper.removeExtension(infoFile.getPath())));
				if(localItemDescriptor!=null) {
					localItems.add(localItemDescriptor);
				}
			}
			return localItems.toArray(new LocalItemDescriptor[localItems.size()]);
		}

		@Override
		public Class getShowActivityClass() {
			return ImageViewActivity.class;
		}

		@Override
		public void postDownloaded(Zalreto360ItemInfo info, String localPathBase) {
			// Written in the binary form that loadImage reads back with readBinary; a write
			// failure is only logged.
			File file = new File(new File(localPathBase, "Images"), info.id
					+ ".info");

			try {
				FileOutputStream outputStream = new FileOutputStream(file);
				DataOutputStream dataOutputStream = new DataOutputStream(
						outputStream);

				info.writeBinary(dataOutputStream);
				dataOutputStream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "", e);
			}
		}

		@Override
		public void postDeleted(Zalreto360ItemInfo info, String localPathBase) {
			File file = new File(new File(localPathBase, "Images"), info.id
					+ ".info");

			try {
				IoHelper.remove(file);
			} catch (IOException e) {
				Log.e(LOG_TAG, "", e);
			}
		}

		@Override
		public String getDownloadPath() {
			return "Images";
		}

		@Override
		public int getMarkerId() {
			return R.drawable.marker_image;
		}
	}

	private static class PanoramaItemsManager extends ItemsManager {

		@Override
		public LocalItemDescriptor loadItem(File itemFile) {
			return loadPanorama(itemFile);
		}

		/**
		 * An unexpected file UUID skips the entry by returning null, while a missing file or
		 * unparsable XML is rethrown as ItemLoadException, which propagates out of loadItem and
		 * loadLocalItems.
		 */
		private static PanoramaLocalItemDescriptor loadPanorama(File patchFile) {
			PanoramaDescriptor descriptor;
			String path = patchFile.getAbsolutePath();
			try {
				descriptor = PanoramaLoadHelper.loadDescriptor(path);
			} catch (UnexpectedFileUuidException e) {
				Log.e(LOG_TAG, "", e);
				return null;
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "", e);
				throw new ItemLoadException(e);
			} catch (CouldNotParseXmlException e) {
				Log.e(LOG_TAG, "", e);
				throw new ItemLoadException(e);
			}
			// The id comes from the file name: "17" gives 17, and any non-numeric name keeps -1.
			int id = -1;
			try {
				id = Integer.parseInt(patchFile.getName());
			} catch (NumberFormatException ex) {
			}

			// The preview path is the patch path plus ".preview", the same name startDownloading
			// uses when it moves a panorama's preview.
			return new PanoramaLocalItemDescriptor(descriptor, path, id,
					path + ".preview");
		}

		private Collection<PanoramaLocalItemDescriptor> loadPanoramas(
				File panoPath) {
			if (!panoPath.exists()) {
				return Collections.emptyList();
			}

			ArrayList<PanoramaLocalItemDescriptor> panoramas = new ArrayList<PanoramaLocalItemDescriptor>();

			// Every entry is passed to loadPanorama, with no filter by extension.
			File[] patchFiles = panoPath.listFiles();
			for (File patchFile : patchFiles) {
				PanoramaLocalItemDescriptor pfi = loadPanorama(patchFile);
				if (pfi != null) {
					panoramas.add(pfi);
				}
			}

			return panoramas;
		}

		@Override
		public LocalItemDescriptor[] loadLocalItems(String localPathBase) {
			ArrayList<LocalItemDescriptor> panoramas = new ArrayList<LocalItemDescriptor>();
			
			// Two folders are scanned, the shared external Pano folder first and then the app's
			// own Pano folder, and their results are merged into a single array.
			File externalPath = new File(Environment.getExternalStorageDirectory(), "/Pano");
			panoramas.addAll(loadPanoramas(externalPath));
			
			panoramas.addAll(loadPanoramas(new File(localPathBase + "/Pano")));

			return panoramas.toArray(new LocalItemDescriptor[panoramas.size()]);
		}

		@Override
		public Class getShowActivityClass() {
			return PanoramaActivity.class;
		}

		/**
		 * Panoramas need no sidecar file, so nothing is written after download or removed after
		 * delete.
		 */
		@Override
		public void postDownloaded(Zalreto360ItemInfo info, String localPathBase) {
		}

		@Override
		public String getDownloadPath() {
			return "Pano";
		}
		
		@Override
		public int getMarkerId() {
			return R.drawable.marker_panorama;
		}

		@Override
		public void postDeleted(Zalreto360ItemInfo info, String localPathBase) {
		}
	}

}
