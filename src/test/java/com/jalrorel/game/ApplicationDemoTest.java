/*
 * Checks ApplicationDemo's bridge to the native side, with a shadow that records each native
 * command and answers with a call id. act() blocks its caller until the native side reports a
 * result, so the helper runs it on its own thread while the test thread pumps processCommands and
 * then answers. Message box buttons travel as runnables: they are sent out as named buttons with a
 * dialog id, and a dialog.result command from the native side runs the chosen runnable. The demo
 * flag comes from a static file name that the tests set and reset by reflection.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApplicationDemoTest.NativeSide.class)
public class ApplicationDemoTest {

	/** Plays the game's native library: each executed command gets the next call id. */
	@Implements(ApplicationDemo.class)
	public static class NativeSide {
		/**
		 * Static and shared by all tests in the class, so checks read the last entry instead of
		 * counting from zero.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static int executeCommand(int commandId, String params) {
			synchronized (calls) {
				calls.add(commandId + ":" + params);
				// The first recorded command gets id 101 and the second 102, matching the id that
				// act() answers with.
				return 100 + calls.size();
			}
		}

		@Implementation
		protected static void setNotDemo() {
			synchronized (calls) {
				calls.add("setNotDemo");
			}
		}
	}

	/** Runs act() as the game does, answers as the native side does, and returns act()'s result. */
	private static Object act(final int id, final Hashtable params, int result) throws Exception {
		final AtomicReference<Object> ret = new AtomicReference<Object>();
		Thread caller = new Thread(new Runnable() {
			public void run() {
				ret.set(new ApplicationDemo(RuntimeEnvironment.getApplication()).act(id, params));
			}
		});
		int before = NativeSide.calls.size();
		caller.start();
		// Pumps the command queue until the native side records the new command; before that
		// nothing has reached executeCommand.
		while (NativeSide.calls.size() == before) {
			ApplicationDemo.processCommands();
			Thread.sleep(10);
		}
		// The caller must still be blocked here; had it returned already, act() did not wait for
		// the native result.
		assertTrue(caller.isAlive());
		// Answers with 100 plus the current number of calls, which is the id executeCommand just
		// returned, so the waiting act() call is released.
		ApplicationDemo.executeCommandFinishedWithResult(100 + NativeSide.calls.size(), result);
		caller.join(5000);
		assertFalse(caller.isAlive());
		return ret.get();
	}

	@Test
	public void actRunsEachCommandThroughTheNativeSide() throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("key", "value");
		// For the unlock command a native result of 1 comes back as Boolean.TRUE, while the
		// progress dialog call below returns its result as an Integer.
		assertEquals(Boolean.TRUE, act(ApplicationDemo.ACT_DEMO_UNLOCK, params, 1));
		assertEquals("1:key=value", NativeSide.calls.get(NativeSide.calls.size() - 1));
		assertEquals(Integer.valueOf(7), act(ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG, params, 7));
		assertEquals("2:key=value", NativeSide.calls.get(NativeSide.calls.size() - 1));

		final StringBuilder pressed = new StringBuilder();
		params.put("ok", new Runnable() {
			public void run() {
				pressed.append("ok");
			}
		});
		assertEquals(Integer.valueOf(0), act(ApplicationDemo.ACT_SHOW_MESSAGE_BOX, params, 0));
		String sent = NativeSide.calls.get(NativeSide.calls.size() - 1);
		assertTrue(sent.startsWith("3:"));
		// Drops the command id and its colon to parse the sent parameters back into a map.
		Hashtable<String, String> sentParams = ApplicationDemo.parseParams(sent.substring(2));
		assertEquals("button", sentParams.get("ok"));
		assertEquals("value", sentParams.get("key"));
		// Any command other than dialog.result is not handled, and false is returned.
		assertFalse(ApplicationDemo.processCommandFromNative("other", "id=1"));
		assertTrue(ApplicationDemo.processCommandFromNative("dialog.result", "id=" + sentParams.get("id") + ", buttonId=ok"));
		assertEquals("ok", pressed.toString());
		// Called on the test thread directly: the commands-count action returns null here instead
		// of blocking for a native answer.
		assertEquals(null, new ApplicationDemo(RuntimeEnvironment.getApplication()).act(ApplicationDemo.ACT_COMMANDS_COUNT, params));
	}

	@Test
	public void demoIsSetByApkNameOrAsset() {
		Application app = RuntimeEnvironment.getApplication();
		// The file name is static, so it is cleared first; with no name, init leaves the build as
		// not a demo.
		ReflectionHelpers.setStaticField(ApplicationDemo.class, "fname", null);
		new ApplicationDemo(app).init();
		assertFalse((Boolean) ReflectionHelpers.getStaticField(ApplicationDemo.class, "build_is_demo"));
		ApplicationDemo.startDemo();
		assertEquals("setNotDemo", NativeSide.calls.get(NativeSide.calls.size() - 1));

		new ApplicationDemo(app, "game.apk").init();
		assertTrue((Boolean) ReflectionHelpers.getStaticField(ApplicationDemo.class, "build_is_demo"));
		// Cleared again so later tests start without a demo name.
		ReflectionHelpers.setStaticField(ApplicationDemo.class, "fname", null);
	}
}
