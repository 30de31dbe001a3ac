package com.talrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import com.talrenex.app.common.DBHelper;

import newsserver.NewsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Runs the app under Robolectric against the news server stand-in, started in-process on the port
 * of -Dnews.host (the pom sets it) for each test class, unless a server already listens there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	private static NewsServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		String host = System.getProperty("news.host");
		try {
			server = NewsServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
		} catch (BindException e) {
			// already running: the README's server
		}
	}

	/** Each test class has its own server (and seed state); a test may stop it and start it again. */
	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** DBHelper keeps one instance for the process: each test starts from a new database. */
	@Before
	public void newDatabase() throws ReflectiveOperationException {
		Field f = DBHelper.class.getDeclaredField("dbHelp");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper while background threads work, until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
