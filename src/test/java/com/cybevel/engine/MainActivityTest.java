/*
 * Runs MainActivity under Robolectric and checks what it sets up: the view tree, the config, the
 * engine calls, the first-frame work on the doc path, touch and pause forwarding, the text input
 * box and a few device helpers. The harness records each engine call as a line in engine, which
 * the tests wait on or search.
 */
package com.cybevel.engine;

import static com.cybevel.engine.EngineHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsTheGameLayoutAndStartsTheEngine() {
		ActivityController<MainActivity> controller = start(MainActivity.class);
		MainActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The game layout is the content view's first child, and it holds the GL view first, over
		// a black background.
		assertSame(activity.getGameLayout(), content.getChildAt(0));
		assertSame(activity.getGLView(), activity.getGameLayout().getChildAt(0));
		assertEquals(Color.BLACK, ((ColorDrawable) activity.getGameLayout().getBackground()).getColor());
		assertEquals("CYBEVEL-TD-APP-ID", ConfigMgr.getConfig("TalingDataAppID"));
		// An absent config key reads as an empty string, not null.
		assertEquals("", ConfigMgr.getConfig("NoSuchKey"));
		assertTrue(engine.contains("GameUtils.initJNI") && engine.contains("AudioEngine.initJNI"));
		// After pause, stop and destroy, the static instance is cleared.
		controller.pause().stop().destroy();
		assertNull(MainActivity.getInstance());
	}

	@Test
	public void firstFrameClearsCachesOfANewBuildAndStartsServices() throws Exception {
		installPlayServices();
		MainActivity activity = start(MainActivity.class).get();
		String doc = GameUtils.getDocPath();
		File data = new File(doc, "data1.bin");
		File mc2 = new File(doc, "mc2/a/b.bin");
		mc2.getParentFile().mkdirs();
		// A top-level file and a nested file under mc2 are created, and the first frame must
		// remove both.
		assertTrue(data.createNewFile() && mc2.createNewFile());
		activity.runFirstFrame();
		assertTrue(new File(doc, "icons").isDirectory());
		assertFalse(data.exists() || new File(doc, "mc2").exists());
		// After the first frame, gameConfig.sav must hold 3.
		assertEquals("3", new String(Files.readAllBytes(new File(doc, "gameConfig.sav").toPath())));
		assertTrue(engine.contains("setAssetManager " + doc + " " + Locale.getDefault().getLanguage()));
		assertTrue(ShadowLog.getLogsForTag("TalkingData").get(0).msg.contains("init CYBEVEL-TD-APP-ID"));
		// The advertising id is not set by the time runFirstFrame returns, so the test idles until
		// it appears.
		idleUntil("the advertising id", () -> !activity.getIDFA().isEmpty());

		// With gameConfig.sav already in place, a second first frame must leave a new file alone.
		assertTrue(data.createNewFile());
		activity.runFirstFrame();
		assertTrue("the same build keeps its cache", data.exists());
	}

	@Test
	public void touchesAndPausesReachTheEngineOnTheGlThread() {
		ActivityController<MainActivity> controller = start(MainActivity.class);
		controller.get().getGLView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		// The engine line names the thread it ran on, which shows the touch was passed to the GL
		// thread.
		awaitEngine("touchEvent 0 12 34 0 on GLThread");
		assertFalse("no GL context before the surface exists", GL2JNILib.setCurrentContext(1));
		controller.pause();
		awaitEngine("stateChanged true");
		engine.clear();
		controller.resume();
		awaitEngine("stateChanged false");
	}

	@Test
	public void inputBoxSendsItsTextToTheEngine() {
		MainActivity activity = start(MainActivity.class).get();
		// Command 14 shows the input box, the game layout's second child, filled with the given
		// text. IME done sends the text and hides the box, and command 15 hides it without
		// sending.
		GameUtils.handleSystemCmd(14, "Player1");
		EditText box = (EditText) activity.getGameLayout().getChildAt(1);
		assertEquals("Player1", box.getText().toString());
		box.setText("Ann");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		awaitEngine("onInputBoxDone Ann");
		assertEquals(View.INVISIBLE, box.getVisibility());
		GameUtils.handleSystemCmd(14, "again");
		assertEquals(View.VISIBLE, box.getVisibility());
		GameUtils.handleSystemCmd(15, "");
		assertEquals(View.INVISIBLE, box.getVisibility());
	}

	@Test
	@Config(qualifiers = "pt-rBR-w360dp-h640dp-xhdpi")
	public void deviceHelpers() {
		MainActivity activity = start(MainActivity.class).get();
		// This is the standard MD5 digest of abc, as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MainActivity.MD5("abc"));
		assertEquals(360, activity.getDeviceWidthInDP());
		assertEquals("pt", activity.getCurrentLanguage());
	}
}
