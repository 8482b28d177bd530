package com.artifex.chenhong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.artifex.mupdfdemo.db.DatabaseService;
import com.artifex.mupdfdemo.utils.FileUtils;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What a run of the app needs on this host: the content server's replacement over stubs/content
 * as java.net's proxy, and a mounted card at /mnt/sdcard, emptied of what the app wrote after.
 */
public class Fixture extends ExternalResource {

	public static final File CARD = new File("/mnt/sdcard");
	private ContentServer server;
	private boolean madeCard;
	private ServerSocket hung;
	private final List<Socket> held = new ArrayList<Socket>();

	@Override
	protected void before() throws Exception {
		server = new ContentServer(new File("stubs/content"));
		server.useAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		madeCard = CARD.mkdirs();
	}

	@Override
	protected void after() {
		server.stop();
		try {
			if (hung != null) {
				hung.close();
			}
			for (Socket socket : held) {
				socket.close();
			}
			FileUtils.deleteFile(new File(CARD, "pdf"));
			FileUtils.deleteFile(new File(CARD, "CHXX"));
			if (madeCard) {
				FileUtils.deleteFile(CARD);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Points the proxy at a socket that takes requests and never answers, so that what is fetched
	 * next hangs until the socket closes, at the latest after the test.
	 */
	public ServerSocket hang() throws IOException {
		hung = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(hung.getLocalPort()));
		return hung;
	}

	/**
	 * Points the proxy at a server whose every reply stops after 100 of its 1000 bytes: then,
	 * with hold, the connection stays open with nothing more sent, else it is reset.
	 */
	public void stopShort(boolean hold) throws IOException {
		ServerSocket server = hang();
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					socket.getInputStream().read(new byte[8192]);
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("ISO-8859-1"));
					out.write(new byte[100]);
					out.flush();
					if (hold) {
						held.add(socket);
					} else {
						Thread.sleep(200);
						socket.setSoLinger(true, 0);
						socket.close();
					}
				}
			} catch (Exception e) {
				// the server closes after the test
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Points the proxy at a port where nothing listens, so that what is fetched next fails. */
	public static void refuse() throws IOException {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
	}

	/** Takes the device's active network away. */
	public static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The shared state of a drawable resource, the same for every view that shows it. */
	public static Object art(int id) {
		return RuntimeEnvironment.getApplication().getResources().getDrawable(id).getConstantState();
	}

	/** The text of the TextView with this id under parent. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** What the content server sends for url. */
	public static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** Starts the launcher activity and waits until the home grid and the city list are in. */
	public static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		waitUntil(() -> grid.getChildCount() == 2
				&& new DatabaseService(activity).getcityname().size() == 2);
		return activity;
	}

	/** Runs the main looper, as the device would, until the condition holds; fails after 10 s. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
