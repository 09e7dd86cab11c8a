/*
 * HTTP GET helpers on Apache HttpClient, readers that turn response streams into strings, and a
 * downloader that writes a stream into a temp file. Each request uses a new DefaultHttpClient, but
 * its context points at the shared static cookieStore, so cookies from one response go out on
 * later requests. Downloads get their file from a TempFilesContext and copy in 16 KB chunks,
 * checking cancellation before each read.
 */
package com.zalreto.utils.net;

import android.util.Log;

import com.zalreto.utils.alpha.Action;
import com.zalreto.utils.io.TempFilesContext;
import com.zalreto.utils.io.UnicodeBOMInputStream;
import com.zalreto.utils.tasks.CancellationToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetworkHelper {
	private static final String LOG_TAG = NetworkHelper.class.getCanonicalName();
	/**
	 * Public static and mutable, so any code may replace or clear it, and executeGet2 reads it on
	 * every call.
	 */
	public static CookieStore cookieStore = new BasicCookieStore();

	public static String readDotNetStringFromHttp(InputStream inputStream)
			throws IOException {
		UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(inputStream);
		ubis.skipBOM();
		// Decodes with the platform default charset because no charset is given.
		BufferedReader br = new BufferedReader(new InputStreamReader(ubis));

		StringWriter answer = new StringWriter();
		String inputLine;
		// readLine strips line terminators, so lines are joined with no separator, and "a\nb"
		// becomes "ab".
		while ((inputLine = br.readLine()) != null) {
			answer.write(inputLine);
		}
		return answer.toString();
	}
		
	public static String readStringFromHttp(InputStream inputStream)
			throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				inputStream));

		StringWriter answer = new StringWriter();
		String inputLine;
		while ((inputLine = br.readLine()) != null) {
			answer.write(inputLine);
		}
		String s = answer.toString();
		Log.d(LOG_TAG, "Read string from http: " + s);
		return s;
	}
	
	public static InputStream executeGet(String uri) throws IOException {
		// The status code is ignored, so the body of an error response is returned like any other.
		return executeGet2(uri).getEntity().getContent();
	}

	public static HttpResponse executeGet2(String uri) throws IOException {
		Log.i(LOG_TAG, "Getting: " + uri);
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		HttpGet get = new HttpGet(uri);
		HttpClient client = getNewHttpClient();
		HttpResponse response = client.execute(get, localContext);
		return response;
	}
	
	public static File saveToTempFile(TempFilesContext tempFilesContext,
			CancellationToken cancellationToken, InputStream inputStream)
			throws IOException {
		return saveToTempFile(tempFilesContext, cancellationToken, null,
				inputStream);
	}

	public static File saveToTempFile(TempFilesContext tempFilesContext,
			CancellationToken cancellationToken, Action<Long> progress,
			InputStream inputStream) throws IOException {
		File result;
		result = tempFilesContext.createTempFile();
		// createTempFile returns null when creation fails, and this method then returns null
		// instead of throwing.
		if (result == null)
			return null;
		Log.i(LOG_TAG, "Saving to file: " + result);
		BufferedInputStream bufferedInput;
		FileOutputStream output = new FileOutputStream(result);
		try {
			bufferedInput = new BufferedInputStream(inputStream);
			byte[] data = new byte[16384];

			long downloaded = 0;
			int count;
			while (true) {
				// cancellationToken must be non-null here, unlike in IoHelper.copy. After
				// cancellation the loop stops before the next read, and the partial file is still
				// returned.
				if (cancellationToken.isCancelled())
					break;
				count = bufferedInput.read(data);
				if (count == -1)
					break;
				downloaded += count;
				output.write(data, 0, count);
				// Receives the running total, for example 16384 and then 20000 after a full read
				// followed by a 3616-byte read.
				if (progress != null)
					progress.run(downloaded);
				Log.v(LOG_TAG, result + ": written " + downloaded + " bytes.");
			}
			if (cancellationToken.isCancelled())
				Log.i(LOG_TAG, result + " download cancelled.");
			output.flush();
			Log.v(LOG_TAG, result + ": finished. size: " + downloaded
					+ " bytes.");
		} finally {
			// Only output is closed here, and inputStream stays open for the caller to close.
			output.close();
		}
		return result;
	}

	public static HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
