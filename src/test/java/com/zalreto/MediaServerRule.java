package com.zalreto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalreto.utils.net.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import mediaserver.MediaServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the replacement media server on 127.0.0.1 over a fresh copy of its sample content, points
 * the app at it through zalreto.server and drops the app's cookies, so each test starts signed
 * out.
 */
public class MediaServerRule extends ExternalResource {
	public MediaServer server;
	public File content;

	@Override
	protected void before() throws IOException {
		Path source = Paths.get("stubs/media-server/content");
		Path target = Files.createTempDirectory("content");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path copy = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(copy);
				else
					Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		content = target.toFile();
		server = new MediaServer(content, 0);
		System.setProperty("zalreto.server", server.getBaseUrl());
		NetworkHelper.cookieStore.clear();
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("zalreto.server");
	}

	/**
	 * Points the app at a closed port on this machine, so its requests fail until online.
	 */
	public void offline() throws IOException {
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("zalreto.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
	}

	public void online() {
		System.setProperty("zalreto.server", server.getBaseUrl());
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background requests go on.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
