/*
 * Base for the app's Robolectric tests. It starts a NewsServer for each test class on the port
 * taken from news.host, clears DBHelper's singleton before every test, and offers helpers that
 * drive the paused main looper. waitFor polls a condition while running queued looper work; closes
 * checks that an action only finishes a screen and that a later destroy runs exactly once;
 * backCloses applies closes to a back key after checking that a volume key goes unhandled.
 */
package com.talrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import com.talrenex.app.common.DBHelper;

import newsserver.NewsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * Runs the app under Robolectric against the news server stand-in, started in-process on the port
 * of -Dnews.host (the pom sets it) for each test class, unless a server already listens there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	/**
	 * Null when another process already serves the port; stopServer then has nothing to stop.
	 */
	private static NewsServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		String host = System.getProperty("news.host");
		try {
			// The port is the text after the last colon of news.host, so host:8080 gives 8080; a
			// BindException means the port is taken, and the tests then use whatever listens
			// there.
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
		// Cleared even when nothing was started, so a later startServer starts afresh.
		server = null;
	}

	/** DBHelper keeps one instance for the process: each test starts from a new database. */
	@Before
	public void newDatabase() throws ReflectiveOperationException {
		// The singleton field is reached by reflection; closing the old instance before nulling it
		// keeps its database from being left open.
		Field f = DBHelper.class.getDeclaredField("dbHelp");
		f.setAccessible(true);
		if (f.get(null) != null)
			((DBHelper) f.get(null)).close(); // a leaked database would stop Main's strict VM
		f.set(null, null);
	}

	/** Runs the main looper while background threads work, until cond holds. */
	protected static void waitFor(BooleanSupplier cond) {
		// A limit of 15 seconds of wall time; each pass runs the queued main-looper work, then
		// sleeps 20 ms so background threads can post their results.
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

	/** action finishes the screen and leaves its destroy to the system, which then runs it once. */
	protected static void closes(ActivityController<?> c, Runnable action) {
		// A one-element array lets the lambda count; the proxy answers every lifecycle callback
		// with null except onActivityDestroyed, which it counts.
		int[] destroyed = { 0 };
		c.get().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class },
				(proxy, m, args) -> m.getName().equals("onActivityDestroyed") ? destroyed[0]++ : null));
		action.run();
		shadowOf(Looper.getMainLooper()).idle();
		// After the action and an idle pass the screen must be finishing but not yet destroyed;
		// the controller then pauses, stops and destroys it as the system would, and exactly one
		// destroy must follow.
		assertTrue(c.get().isFinishing());
		assertEquals(0, destroyed[0]);
		c.pause().stop().destroy();
		assertEquals(1, destroyed[0]);
	}

	/** A volume key goes on to the default handling; back closes the screen. */
	protected static void backCloses(ActivityController<?> c) {
		// dispatchKeyEvent returns false when nothing consumed the volume key.
		assertFalse(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		closes(c, () -> c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}
