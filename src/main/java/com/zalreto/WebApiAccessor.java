/*
 * Wraps a remote web API for an Android client: each public method builds a request URL under one
 * base address, hands the request to the shared AsyncContext as a Function that takes a
 * CancellationToken, and parses the JSON, XML, image or binary reply. Results and exceptions reach
 * the caller's Action callbacks, either directly through executeAsync or through an
 * AsyncResultHandler given to executeAsync2 with a dispatcher. Downloaded bodies are written to
 * temporary files in a TempFilesContext, usually one the caller supplies and owns. Some calls
 * report failure only through a toast or a log entry rather than a callback.
 */
package com.zalreto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalreto.controls.OnlineZalreto360Item;
import com.zalreto.controls.Zalreto360ItemInfo;
import com.zalreto.gallery.PinResponseInfo;
import com.zalreto.gl.CubeElements;
import com.zalreto.panorama.loader.CouldNotParseXmlException;
import com.zalreto.panorama.loader.IOnlineItemPreviewGetter;
import com.zalreto.panorama.loader.PanoramaDescriptor;
import com.zalreto.panorama.loader.PreviewBitmapsCutter;
import com.zalreto.panorama.loader.VariationLowResImages;
import com.zalreto.utils.BitmapHelper;
import com.zalreto.utils.SettingsHelper;
import com.zalreto.utils.ToastNotifier;
import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.alpha.Function;
import com.zalreto.utils.io.IoProgressListener;
import com.zalreto.utils.io.SubFileInputStreamFactory;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.net.NetworkHelper;
import com.zalreto.utils.tasks.ActionDispatcher;
import com.zalreto.utils.tasks.AsyncContext;
import com.zalreto.utils.tasks.AsyncResultHandler;
import com.zalreto.utils.tasks.Cancellable;
import com.zalreto.utils.tasks.CancellationToken;
import com.zalreto360.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class WebApiAccessor implements IOnlineItemPreviewGetter {
	/**
	 * Carries the two files written by downloadItem: the preview from the caller's link and the
	 * item body from the DownloadItem call.
	 */
	public static class DownloadItemResult {
		public File previewFile;
		public File itemFile;

		public DownloadItemResult(final File previewFile, final File itemFile) {
			this.previewFile = previewFile;
			this.itemFile = itemFile;
		}
	}
	
	private static final String LOG_TAG = WebApiAccessor.class.getName();
	/**
	 * Host used only by getServer, and only when the zalreto.server property is not set.
	 */
	private static final String SERVER_NAME = "media-server.example";
	
	/**
	 * Numeric codes sent as the sort argument; getSortTypeCode maps each OnlineItemsSortType to
	 * one of them.
	 */
	private static final int sortDefaultCode = 0;
	private static final int sortRateCode = 10;
	private static final int sortDateCode = 20;
	private static final int sortNameCode = 30;
	private static final int sortViewedCode = 40;
	private static final int sortDiscussedCode = 50;
	private static final int sortFavoritesCode = 60;
	private static final int sortFeaturedCode = 70;

	/**
	 * Item type codes sent as typeID by getPublicItems and as itemType by getMyItems. They are
	 * package-visible, unlike the sort codes.
	 */
	static final int itemTypePanoramaCode = 10;
	static final int itemTypeImageCode = 20;
	static final int itemTypeProjectCode = 30;
	static final int itemTypeObjectCode = 50;

	/**
	 * Used to start MainLoopDispatcher instances, read string resources, show toasts and reach
	 * settings.
	 */
	private Context context;
	/**
	 * Every request goes through this one AsyncContext; getAsyncContext also exposes it.
	 */
	private AsyncContext asyncContext;

	public WebApiAccessor(final Context context, final AsyncContext asyncContext) {
		this.context = context;
		this.asyncContext = asyncContext;
	}

	/**
	 * Every API link is built on this base address: the system property zalreto.server when it is
	 * set, else the HTTPS address of SERVER_NAME.
	 */
	private static String getServer() {
		// Callers append paths such as mobile/ or 3dobject/ directly, so a property value needs
		// its own trailing slash.
		return System.getProperty("zalreto.server", "https://" + SERVER_NAME + "/");
	}
	
	// Arguments are name/value pairs; pairs with a null value are skipped.
	private static String getApiLink(final String methodName,
			final String... arguments) {
		// Arguments must come in name/value pairs; an odd count makes arguments[i + 1] read past
		// the end. Only values are URL-encoded, not names. For example, ("like",
		// "sharedElementID", "7") gives the base address plus mobile/like/?sharedElementID=7, and
		// each later pair is joined with &.
		String url = getServer() + "mobile/" + methodName + "/";
		String argDelim = "?";
		for (int i = 0; i < arguments.length; i += 2) {
			url += argDelim;
			final String argName = arguments[i];
			final String argValue = arguments[i + 1];
			if (argValue != null) {
				url += argName + "=" + encodeArgument(argValue);
				argDelim = "&";
			}
		}
		return url;
	}

	/**
	 * Java platforms must support UTF-8, so this catch is not expected to run. It turns the
	 * checked exception into an unchecked one so callers need no throws clause.
	 */
	private static String encodeArgument(final String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.wtf(LOG_TAG, "", e);
			throw new IllegalStateException(e);
		}
	}
	
	private static int getSortTypeCode(OnlineItemsSortType sortType) {
		switch (sortType) {
		// The default label falls into Default, so any value not listed returns 0. getPublicItems
		// omits the sort argument for Default anyway.
		default:
		case Default:
			return sortDefaultCode;
		case Rate:
			return sortRateCode;
		case Date:
			return sortDateCode;
		case Name:
			return sortNameCode;
		case Viewed:
			return sortViewedCode;
		case Discussed:
			return sortDiscussedCode;
		case Favorites:
			return sortFavoritesCode;
		case Featured:
			return sortFeaturedCode;
		}
	}
	
	private static int getItemTypeCode(OnlineItemType itemType) {
		switch (itemType) {
		case Panorama:
			return itemTypePanoramaCode;
		case Image:
			return itemTypeImageCode;
		case Object:
			return itemTypeObjectCode;
		case Project:
			return itemTypeProjectCode;
		// Values not listed, such as Unknown, return 0; both list methods skip the type argument
		// for Unknown.
		default:
			return 0;
		}
	}

	/**
	 * Returns the Cancellable from executeAsync2. Completion and errors go through the
	 * AsyncResultHandler to onCompleted or onError, with the dispatcher passed in. previewLink is
	 * a full URL that is opened as is, not an API link. The item then comes from DownloadItem,
	 * with progress reported while it is saved.
	 */
	public Cancellable downloadItem(final TempFilesContext filesContext,
			final int id, final String previewLink, final String password,
			final Action<DownloadItemResult> onCompleted, final Action<Exception> onError, final IoProgressListener onProgress, final ActionDispatcher dispatcher) throws IOException {
		return asyncContext.executeAsync2(dispatcher, new Function<DownloadItemResult>() {
			@Override
			public DownloadItemResult run(CancellationToken cancellationToken) throws Exception {
				// The preview is fetched and saved first, so a failure here ends the task before
				// the item request is sent.
				final URLConnection con = new URL(previewLink).openConnection();
				con.setUseCaches(true);
				final InputStream stream = con.getInputStream();
				final File previewFile = NetworkHelper.saveToTempFile(filesContext, cancellationToken, stream);
				final HttpEntity entity = NetworkHelper.executeGet2(getApiLink("DownloadItem", "id",  Integer.toString(id), "password", password)).getEntity();
				// Read once and used as the total for every progress report. HttpEntity gives a
				// negative value when the server sends no length, and onProgress then receives
				// that value.
				final long contentLength = entity.getContentLength();
				final File itemFile = NetworkHelper.saveToTempFile(filesContext, cancellationToken, new Action<Long>()
				{
					public void run(final Long p) {
						// Each progress value is posted through the dispatcher, so onProgress runs
						// wherever that dispatcher runs its Runnables, not inside the saving loop.
						dispatcher.dispatch(new Runnable() {
							public void run() {
								onProgress.onProgress(p, contentLength);
							}
						});
					}
				}, entity.getContent());
				return new DownloadItemResult(previewFile, itemFile);
			}
		}, new AsyncResultHandler<DownloadItemResult>() {
			@Override
			public void postExecute(DownloadItemResult result) {
				onCompleted.run(result);	
			}

			@Override
			public void postError(Exception exception) {
				onError.run(exception);
			}});
	}

	/**
	 * Fetches the same DownloadItem body as downloadItem, with no preview or progress. It passes
	 * the temp file's absolute path to onCompleted, or null when saveToTempFile gives no file.
	 */
	public void getImage(final TempFilesContext filesContext, final int id,
			final String password, final Action<String> onCompleted, final Action<Exception> onError) throws IOException {
		asyncContext.executeAsync2(new MainLoopDispatcher(context), new Function<String>() {
			@Override
			public String run(final CancellationToken cancellationToken) throws IOException {
				final InputStream stream = NetworkHelper.executeGet(getApiLink("DownloadItem", "id", Integer.toString(id), "password", password));
				final File file = NetworkHelper.saveToTempFile(filesContext, cancellationToken, stream);
				return file != null ? file.getAbsolutePath() : null;
			}}, new AsyncResultHandler<String>() {

				@Override
				public void postExecute(String result) {
					onCompleted.run(result);
				}

				@Override
				public void postError(Exception exception) {
					onError.run(exception);
				}});
	}

	/**
	 * Always asks for variation 0 and passes 0 to PanoramaDescriptor.fromXml. The XML is read
	 * fully into a string before parsing.
	 */
	public void getPanoramaDescriptor(final int panoramaId, final String password,
			final Action<PanoramaDescriptor> onCompleted, final Action<Exception> onError) {
		Log.v(LOG_TAG, "Started getting panorama descriptor.");
		asyncContext.executeAsync(new Function<PanoramaDescriptor>() {

			@Override
			public PanoramaDescriptor run(final CancellationToken cancellationToken)
					throws IOException, CouldNotParseXmlException {
				Log.v(LOG_TAG, "Getting panorama descriptor...");
				final InputStream stream = NetworkHelper.executeGet(getApiLink(
						"GetPanoramaPiece", "panoramaId",
						Integer.toString(panoramaId), "password", password,
						"variationId", Integer.toString(0), "piece",
						"PanoramaDescriptorXml"));
				final String xml = NetworkHelper.readStringFromHttp(stream);
				final PanoramaDescriptor descriptor = PanoramaDescriptor.fromXml(xml, 0);
				return descriptor;
			}
			
		}, onCompleted, onError);
	}

	/**
	 * Downloads into its own tempPreviews context and discards it in the finally block. The temp
	 * file is removed whether decoding succeeds or throws, and the caller only gets the Bitmap.
	 * The decoded result can be null, and null is passed on as the result.
	 */
	public void getVariationPreview(final int panoramaId, final String password,
			final int variationIndex, final Action<Bitmap> onCompleted,
			final Action<Exception> onError) {
		Log.v(LOG_TAG, "Started getting variation preview. Panorama id: "
				+ panoramaId + ". Variation index: " + variationIndex);
		asyncContext.executeAsync(new Function<Bitmap>() {

			@Override
			public Bitmap run(final CancellationToken cancellationToken) throws IOException,
					CouldNotParseXmlException {
				Log.v(LOG_TAG, "Getting variation preview ...");
				final TempFilesContext tempFilesContext = new TempFilesContext(context, "tempPreviews");
				final String previewUrl = getApiLink(
						"GetPanoramaPiece", "panoramaId",
						Integer.toString(panoramaId), "password", password,
						"variationId", Integer.toString(variationIndex),
						"piece", "preview");
				final InputStream stream = NetworkHelper
						.executeGet(previewUrl);
				final Bitmap result;
				try {
					final File previewFile = NetworkHelper
							.saveToTempFile(tempFilesContext, cancellationToken, stream);
					result = BitmapHelper.decodeBitmap(previewFile.getPath(), 512);
				} finally {
					// Runs before the null check and logging, so the file is gone by the time the
					// result is inspected.
					tempFilesContext.discard();
				}
				if (result != null) {
					Log.v(LOG_TAG, "Decoded variation of size: "
							+ result.getWidth() + "x" + result.getHeight());
				}
				return result;
			}

			
		}, onCompleted, onError);
		
	}

	/**
	 * The day and night downloads are saved in tempFilesContext.
	 */
	public void getVariationLowResImages(final int panoramaId,
			final String password, final int variationIndex,
			final boolean hasNight,
			final Action<VariationLowResImages> onCompleted,
			final Action<Exception> onError,
			final TempFilesContext tempFilesContext) {
		// The cutters are built on stream factories over the saved files. The caller's
		// tempFilesContext must therefore keep those files while the images are in use; this
		// method never discards it. night stays null when hasNight is false.
		Log.v(LOG_TAG,
				"Started getting low resolution images. Panorama id: "
						+ panoramaId + ". Variation index: " + variationIndex
						+ ". Has night: " + hasNight);
		asyncContext.executeAsync(new Function<VariationLowResImages>() {

			@Override
			public VariationLowResImages run(final CancellationToken cancellationToken) throws IOException,
					CouldNotParseXmlException {
				final String dayUrl = getApiLink("GetPanoramaPiece",
						"panoramaId", Integer.toString(panoramaId), "password",
						password, "variationId",
						Integer.toString(variationIndex), "piece", "dayPreview");
				final InputStream dayStream = NetworkHelper.executeGet(dayUrl);
				final File dayFile = NetworkHelper.saveToTempFile(tempFilesContext, cancellationToken, dayStream);
				final PreviewBitmapsCutter day = new PreviewBitmapsCutter(
						new SubFileInputStreamFactory(dayFile));
				// A cancel during the day download ends the task with a null result, before any
				// night request is made.
				if (cancellationToken.isCancelled()) {
					return null;
				}
				PreviewBitmapsCutter night = null;
				if (hasNight) {
					final String nightUrl = getApiLink("GetPanoramaPiece",
							"panoramaId", Integer.toString(panoramaId),
							"password", password, "variationId",
							Integer.toString(variationIndex), "piece",
							"nightPreview");
					final InputStream nightStream = NetworkHelper
							.executeGet(nightUrl);
					final File nightFile = NetworkHelper.saveToTempFile(tempFilesContext, cancellationToken, nightStream);
					// Checked after saving the night file and before building its cutter, so a
					// cancelled task returns null rather than a half-filled result.
					if (cancellationToken.isCancelled()) {
						return null;
					}
					night = new PreviewBitmapsCutter(
							new SubFileInputStreamFactory(nightFile));
				}
				return new VariationLowResImages(day, night);
			}

			

		}, onCompleted, onError);
	}
	
	/**
	 * Starts one independent request per element of onCompleted, pairing elements in iteration
	 * order with CubeElements.getOrderedNames(). The piece name is "day" or "night" followed by
	 * that name. If there are more elements than names, part.next() throws NoSuchElementException.
	 * Each element receives its own file path, and nothing here orders the completions.
	 */
	public <T extends Action<String>> void getVariationFinalImages(
			final int panoramaId,
			final String password, 
			final int variationIndex,
			final boolean isDay,
			final CubeElements<T> onCompleted, 
			final Action<Exception> onError, 
			final TempFilesContext tempFilesContext) {
		Log.v(LOG_TAG,
				"Started getting final images. Panorama id: "
						+ panoramaId + ". Variation index: " + variationIndex
						+ ". Day: " + isDay);
		final String name = isDay ? "day" : "night";
		Iterator<T> elements = onCompleted.iterator();
		Iterator<String> part = CubeElements.getOrderedNames().iterator();
		while (elements.hasNext()) {
			final String link = getApiLink("GetPanoramaPiece",
					"panoramaId", Integer.toString(panoramaId), "password",
					password, "variationId",
					Integer.toString(variationIndex), "piece", name + part.next());
			// Copied into finals each pass so every anonymous Function and Action keeps its own
			// link and callback rather than the loop's current one.
			final Action<String> onComplete = elements.next();
			asyncContext.executeAsync(new Function<String>() {

				@Override
				public String run(final CancellationToken cancellationToken)
						throws IOException {
					Log.v(LOG_TAG, "Getting final image: " + link);
					final InputStream stream = NetworkHelper
							.executeGet(link);
					final File file = NetworkHelper
							.saveToTempFile(tempFilesContext, cancellationToken, stream);
					// A cancelled download gives its element null instead of a path.
					if (cancellationToken.isCancelled()) {
						return null;
					}
					return file.getAbsolutePath();
				}
			}, new Action<String>() {

				@Override
				public void run(String p) {
					onComplete.run(p);
				}}, onError);
			
		}
	}

	/**
	 * The reply body is closed unread. Failures are only logged, and success does nothing, so
	 * callers get no signal either way.
	 */
	public void logOut() {
		asyncContext.executeAsync2(new MainLoopDispatcher(context), new Function<Void>() {
			@Override
			public Void run(CancellationToken t) throws Exception {
				NetworkHelper.executeGet(getApiLink("logoff")).close();
				return null;
			}
		}, new AsyncResultHandler<Void>() {
			@Override
			public void postError(Exception e) {
                Log.w(LOG_TAG, "", e);
			}

			@Override
			public void postExecute(Void result) {
			}
			
		});
	}

	/**
	 * The String result is error text handed to errorHandler: null means the login succeeded,
	 * otherwise it holds the message to show. IOExceptions reach unexpectedErrorHandler instead.
	 */
	public Cancellable tryLogin(final String username, final String password, Action<String> errorHandler, final Action<Exception> unexpectedErrorHandler) {
		return asyncContext.executeAsync(new Function<String>() {
			public String run(CancellationToken t) throws IOException {
				return tryLoginSync(username, password);
			}
		}, errorHandler, unexpectedErrorHandler);
	}

	/**
	 * Returns the localized invalid_login text when Success is false or the reply is not the
	 * expected JSON. On success it stores UserName in the settings and returns null. The finally
	 * block closes the stream on every path, including the early return.
	 */
	private String tryLoginSync(final String login, final String password)
			throws IOException {
		String errorText = null;
		final InputStream stream = NetworkHelper.executeGet(getApiLink("login",
				"email", login, "password", password));
		try {
			final String response = NetworkHelper
					.readDotNetStringFromHttp(stream);
			final JSONObject json = new JSONObject(response);
			final boolean success = json.getBoolean("Success");
			if (!success) {
				return context.getString(R.string.invalid_login);
			}
			final SettingsHelper settings = new SettingsHelper(context);
	        settings.setUserRealName(json.getString("UserName"));
		} catch (JSONException e) {
			Log.e(LOG_TAG, "", e);
			errorText = context.getString(R.string.invalid_login);
		} finally {
			stream.close();
		}
		return errorText;
	}

	/**
	 * Failure is shown only as a message_not_sent toast, in three cases: Success is false, the
	 * JSON cannot be read, or the request itself throws into postError. Success is silent.
	 */
	public void SendMessage(final String name, final String email,
			final String description, final String zalreto360Id) {
		asyncContext.executeAsync2(new MainLoopDispatcher(context),
				new Function<Void>() {
					@Override
					public Void run(CancellationToken t) throws Exception {
						final InputStream stream = NetworkHelper
								.executeGet(getApiLink("SendEmailToAuthor",
										"email", email, "name", name,
										"message", description,
										"sharedElementId", zalreto360Id));
						try {
							final String response = NetworkHelper
									.readDotNetStringFromHttp(stream);
							final JSONObject json = new JSONObject(response);
							final boolean success = json.getBoolean("Success");
							if (!success) {
								ToastNotifier.showMessage(context,
										context.getString(R.string.message_not_sent));
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG, "", e);
							ToastNotifier.showMessage(context,
									context.getString(R.string.message_not_sent));
						} finally {
							stream.close();
						}
						return null;
					}
				}, new AsyncResultHandler<Void>() {
					@Override
					public void postError(Exception e) {
						Log.w(LOG_TAG, "", e);
						ToastNotifier.showMessage(context,
								context.getString(R.string.message_not_sent));
					}

					@Override
					public void postExecute(Void result) {
					}
				});
	}

	/**
	 * Shared by getPublicItems and getMyItems. The stream is closed as soon as the text is read,
	 * before OnlineZalreto360Item.readFromXml parses it with the same AsyncContext and Context. A
	 * MalformedURLException is logged and rethrown so errorHandler still receives it.
	 */
	private void getItemsFromUrl(final String url,
			Action<OnlineZalreto360Item[]> itemsHandler, Action<Exception> errorHandler) {
		asyncContext.executeAsync(new Function<OnlineZalreto360Item[]>() {

			@Override
			public OnlineZalreto360Item[] run(CancellationToken t)
					throws IOException, XmlPullParserException {
				try {
					final InputStream stream = NetworkHelper.executeGet(url);
					final String xml;
					try {
						xml = NetworkHelper.readDotNetStringFromHttp(stream);
					} finally {
						stream.close();
					}
					final OnlineZalreto360Item[] r = OnlineZalreto360Item
							.readFromXml(asyncContext, xml, context);
					return r;
				} catch (MalformedURLException e) {
					Log.wtf("", "", e);
					throw e;
				}

			}

		}, itemsHandler, errorHandler);
	}

	/**
	 * currPage is always sent. typeID is left out for Unknown, sort for Default, searchText for
	 * null or empty text, and pageSize for 0. For example, page 2, Panorama, Rate, an empty search
	 * and size 0 give GalleryList/?currPage=2&typeID=10&sort=10.
	 */
	public void getPublicItems(final String search,
			final OnlineItemType itemType, final OnlineItemsSortType sortType,
			final int page, final int pageSize, Action<OnlineZalreto360Item[]> onComplete, Action<Exception> onError) {
		List<String> args = new ArrayList<String>();
		args.add("currPage");
		args.add(Integer.toString(page));
		if (itemType != OnlineItemType.Unknown) {
			args.add("typeID");
			args.add(Integer.toString(getItemTypeCode(itemType)));
		}
		if (sortType != OnlineItemsSortType.Default) {
			args.add("sort");
			args.add(Integer.toString(getSortTypeCode(sortType)));
		}
		if (search != null && !search.isEmpty()) {
			args.add("searchText");
			args.add(search);
		}
		if (pageSize != 0) {
			args.add("pageSize");
			args.add(Integer.toString(pageSize));
		}
		final String url = getApiLink("GalleryList", args.toArray(new String[args.size()]));
		getItemsFromUrl(url, onComplete, onError);
	}

	/**
	 * Sends the type as itemType rather than typeID, and an albumId of -1 means no album filter.
	 */
	public void getMyItems(final int page, final OnlineItemType itemType,
			final int albumId, Action<OnlineZalreto360Item[]> onComplete, final Action<Exception> onError) {
		List<String> args = new ArrayList<String>();
		args.add("currPage");
		args.add(Integer.toString(page));
		if (itemType != OnlineItemType.Unknown) {
			args.add("itemType");
			args.add(Integer.toString(getItemTypeCode(itemType)));
		}
		if (albumId != -1) {
			args.add("albumId");
			args.add(Integer.toString(albumId));
		}
		final String url = getApiLink("GetListSharedElements", args.toArray(new String[args.size()]));
		// Wraps onError so the caller's handler runs first and a list_of_elements_load_fail toast
		// is shown after it.
		getItemsFromUrl(url, onComplete, new Action<Exception>() {

			@Override
			public void run(Exception p) {
				onError.run(p);
				ToastNotifier.showMessage(context,
						context.getString(R.string.list_of_elements_load_fail));
			}});
	}

	/**
	 * Reads a JSON array whose objects each give AlbumID and Name; an empty array yields an empty
	 * result. JSON errors are logged and rethrown, so errorHandler receives them along with I/O
	 * failures.
	 */
	public void getMyAlbums(final Action<UserAlbumInfo[]> albumsHandler, final Action<Exception> errorHandler) {
		asyncContext.executeAsync2(new MainLoopDispatcher(context), new Function<UserAlbumInfo[]>() {

			@Override
			public UserAlbumInfo[] run(CancellationToken t) throws Exception {
				final InputStream stream = NetworkHelper
						.executeGet(getApiLink("GetUserAlbums"));
				try {
					final String response = NetworkHelper
							.readDotNetStringFromHttp(stream);
					final JSONArray json = new JSONArray(response);
					List<UserAlbumInfo> result = new ArrayList<UserAlbumInfo>();
					for (int i = 0; i < json.length(); ++i) {
						final JSONObject albumJson = json.getJSONObject(i);
						final UserAlbumInfo info = new UserAlbumInfo();
						info.albumId = albumJson.getInt("AlbumID");
						info.albumName = albumJson.getString("Name");
						result.add(info);
					}
					return result.toArray(new UserAlbumInfo[result.size()]);
				} catch (JSONException e) {
					Log.e(LOG_TAG, "", e);
					throw e;
				} finally {
					stream.close();
				}
			}}, new AsyncResultHandler<UserAlbumInfo[]>() {

				@Override
				public void postExecute(UserAlbumInfo[] result) {
					albumsHandler.run(result);
					
				}

				@Override
				public void postError(Exception exception) {
					errorHandler.run(exception);
				}});
	}

	/**
	 * The reply is closed unread, and both handlers are empty, so success and failure are both
	 * invisible to the caller.
	 */
	@Override
	public void likeItem(final int id) {
		asyncContext.executeAsync2(new MainLoopDispatcher(context), new Function<Object>() {

			@Override
			public Object run(CancellationToken t) throws Exception {
				NetworkHelper
						.executeGet(getApiLink("like", "sharedElementID", Integer.toString(id))).close();
				return null;
			}
		}, new AsyncResultHandler<Object>() {

			@Override
			public void postError(Exception e) {
				
			}

			@Override
			public void postExecute(Object result) {
				
			}});
	}
	
	/**
	 * Goes straight under the base address, not mobile/, using index + 1, so index 0 of item 42
	 * requests 3dobject/42/1. inSampleSize 2 decodes at half width and half height. A null decode
	 * result still reaches loadOverviewImage, while errors are dropped.
	 */
	public void getObject3dPreview(final int itemId, final int index,
			final Action<Bitmap> loadOverviewImage) {
		asyncContext.executeAsync2(new MainLoopDispatcher(context),
				new Function<Bitmap>() {
					@Override
					public Bitmap run(CancellationToken t) throws Exception {
						final InputStream stream = NetworkHelper
								.executeGet(getServer() + "3dobject/"
										+ Integer.toString(itemId) + "/"
										+ Integer.toString(index + 1));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 2;
						Bitmap bitmap = BitmapFactory
								.decodeStream(stream, null, options);
						stream.close();
						return bitmap;
					}
				}, new AsyncResultHandler<Bitmap>() {

					@Override
					public void postExecute(Bitmap result) {
						loadOverviewImage.run(result);
					}

					@Override
					public void postError(Exception exception) {
					}
				});
	}
	
	/**
	 * When Success is false, a GetItemByPinException carrying ResponseCode reaches onError. A JSON
	 * error is only logged and the task returns null, so onComplete then receives null. onComplete
	 * may itself be null, but onError must not be. The password is copied into the result along
	 * with the parsed item fields.
	 */
	public void getItemInfoByPinAndPassword(final String pin, final String password, final Action<PinResponseInfo> onComplete, final Action<Exception> onError) {
		asyncContext.executeAsync2(new MainLoopDispatcher(context), new Function<PinResponseInfo>() {

			@Override
			public PinResponseInfo run(CancellationToken t) throws Exception {
				final InputStream stream = NetworkHelper
						.executeGet(getApiLink("GetIdByPin", "pin", pin,
									"password", password));
				try {
					final String response = NetworkHelper
							.readDotNetStringFromHttp(stream);
					final JSONObject json = new JSONObject(response);
					PinResponseInfo info = new PinResponseInfo();
					final boolean ok = json.getBoolean("Success");
					if (!ok) {
						final int responseCode = json.getInt("ResponseCode");
						throw new GetItemByPinException(responseCode);
					}
					info.password = password;
					info.previewLink = json.getString("PreviewLink");
					info.info = new Zalreto360ItemInfo();
					info.info.id = json.getInt("Id");
					final int itemTypeCode = json.getInt("SharedElementTypeID");
					// The numeric type code from the reply is turned back into an OnlineItemType
					// by OnlineItemType.fromCode.
					info.info.itemType = OnlineItemType.fromCode(itemTypeCode);
					info.info.name = json.getString("Name");
					info.info.brand = json.getString("Brand");
					info.info.description = json.getString("Description");
					info.info.author = json.getString("UserFullName");
					info.info.pin = pin;
					return info;
				} catch (JSONException e) {
					Log.e(LOG_TAG, "", e);
				} finally {
					stream.close();
				}
				return null;
			}}, new AsyncResultHandler<PinResponseInfo>() {

				@Override
				public void postExecute(PinResponseInfo result) {
					if (onComplete != null) {
						onComplete.run(result);
					}
				}

				@Override
				public void postError(Exception exception) {
					onError.run(exception);
				}});

	}

	/**
	 * Gives callers the same AsyncContext this accessor runs its requests on.
	 */
	public AsyncContext getAsyncContext() {
		return asyncContext;
	}
}
