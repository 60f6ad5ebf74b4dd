/*
 * Checks the menu, play, saving and the pause cycle end to end. Each test boots the MIDlet with an
 * in-memory record store. It reads and sets the program's static fields by reflection and checks
 * colours by painting the current canvas into an offscreen image. press waits for the event thread
 * after each key so that state has settled before assertions. The scenario's entries seen here are
 * (17, 18) and (12, 18) on stage 0, then (5, 10) on stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Drives the real MIDlet in MicroEmulator's headless mode, pressing the default device's keys.
public class GameTest
{
	/**
	 * The joystick codes are in neither of GameCanvas's key-code tables, so they arrive through
	 * getGameAction, while -6 and -7 are its keys 5 and 6.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	// The placeholder art's colours.
	static final int BACKGROUND = 0x141E5A, SMALL_FONT = 0xFFE678, FONT = 0xDCDCDC, ACTIVE_FONT = 0xFF8C00,
			CURSOR = 0xE61E1E, ITEM = 0x28C83C;

	private MIDlet midlet;
	private Display display;

	@Before
	public void start() throws Exception
	{
		Headless.main(new String[] {"--rms", "memory", "Main"});
		started();
	}

	private void started() throws Exception
	{
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// Code 0 matches no GameCanvas key code; the call mainly runs press's wait and repaint so
		// the first screen is painted before checks.
		press(0);
	}

	private Field field(Object owner, String cls, String name) throws Exception
	{
		// Static fields are looked up through the MIDlet's class loader, so the values read are
		// those of the running MIDlet's classes.
		Field f = (owner != null ? owner.getClass() : midlet.getClass().getClassLoader().loadClass(cls)).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Object get(String cls, String name) throws Exception
	{
		return field(null, cls, name).get(null);
	}

	// The count of GameCanvas's item field progress or stage.
	private int count(String item) throws Exception
	{
		Object data = get("GameCanvas", item);
		return field(data, null, "count").getInt(data);
	}

	private void press(int... codes) throws Exception
	{
		for (int code : codes)
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
			// An empty task queued behind the key event returns once that event has been handled.
			serially(() -> {});
			if (!ended())
			{
				// The menu takes its soft-key mode from what it last painted.
				((Canvas) display.getCurrent()).serviceRepaints();
			}
		}
	}

	// Runs the task on the event thread after the events before it, unless the MIDlet ends.
	private void serially(Runnable task) throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			task.run();
			done.countDown();
		});
		// Waits at most about 5 seconds (250 × 20 ms) and stops early if the MIDlet ends, since
		// the task may then never run.
		for (int i = 0; i < 250 && done.getCount() > 0 && !ended(); i++)
		{
			Thread.sleep(20);
		}
	}

	private boolean ended()
	{
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	private void waitUntil(Callable<Boolean> condition) throws Exception
	{
		// Polls every 20 ms for about 5 seconds at most, then asserts so that a timeout fails the
		// test.
		for (int i = 0; i < 250 && !condition.call(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	// The colour at (x, y) of a frame that the canvas paints now.
	private int pixel(int x, int y) throws Exception
	{
		Canvas canvas = (Canvas) display.getCurrent();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		Throwable[] error = new Throwable[1];
		serially(() -> {
			try
			{
				// paint is found by reflection because GameCanvas declares it public while the
				// variable is typed as Canvas.
				canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null)
		{
			throw new AssertionError(error[0]);
		}
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so the colour compares with the RGB constants.
		return rgb[0] & 0xFFFFFF;
	}

	private void newGame() throws Exception
	{
		press(FIRE);
		// FIRE on the first item opens the game screen, but the cursor loads on the loop thread,
		// so the helper waits for it.
		assertEquals(2, get("GameCanvas", "gameState"));
		waitUntil(() -> get("GameCanvas", "cursor") != null);
	}

	private void pickAt(int tileX, int tileY, int progress) throws Exception
	{
		// Steps one tile per press, first across and then down or up, then presses 5 and waits for
		// the pick-up animation's take to reach the expected progress.
		while ((Integer) get("CursorItem", "tileX") != tileX)
		{
			press((Integer) get("CursorItem", "tileX") < tileX ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
		}
		while ((Integer) get("CursorItem", "tileY") != tileY)
		{
			press((Integer) get("CursorItem", "tileY") < tileY ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		}
		press(Canvas.KEY_NUM5);
		waitUntil(() -> count("progress") == progress);
	}

	@Test
	public void startShowsMenu() throws Exception
	{
		assertEquals(0, get("MenuScreen", "state"));
		Canvas canvas = (Canvas) display.getCurrent();
		assertEquals(220, canvas.getHeight());
		// Orange on the first item's row and grey on the second show item 0 selected; the two
		// bottom-corner pixels check the soft-key labels.
		assertEquals(ACTIVE_FONT, pixel(44, 90));
		assertEquals(FONT, pixel(44, 110));
		assertEquals(SMALL_FONT, pixel(5, 194));
		assertEquals(SMALL_FONT, pixel(147, 194));
	}

	@Test
	public void menuMovesAndWraps() throws Exception
	{
		// With two items, a second DOWN wraps to 0, and UP from 0 wraps to 1.
		press(DOWN);
		assertEquals(1, get("MenuScreen", "selection"));
		assertEquals(FONT, pixel(44, 90));
		assertEquals(ACTIVE_FONT, pixel(44, 110));
		press(DOWN);
		assertEquals(0, get("MenuScreen", "selection"));
		press(UP);
		assertEquals(1, get("MenuScreen", "selection"));
	}

	@Test
	public void helpShowsCursorsAndReturns() throws Exception
	{
		assertEquals(BACKGROUND, pixel(11, 65));
		// The second item's right soft key opens help, state 4, which draws a cursor sample at
		// (11, 65).
		press(DOWN, SOFT_RIGHT);
		assertEquals(4, get("MenuScreen", "state"));
		assertEquals(CURSOR, pixel(11, 65));
		assertEquals(SMALL_FONT, pixel(8, 51));
		press(SOFT_LEFT);
		assertEquals(0, get("MenuScreen", "state"));
	}

	@Test
	public void exitDialogReturnsOrEnds() throws Exception
	{
		press(SOFT_LEFT);
		assertEquals(6, get("MenuScreen", "state"));
		assertEquals(ACTIVE_FONT, pixel(33, 90));
		press(SOFT_LEFT);
		assertEquals(0, get("MenuScreen", "state"));
		// The left soft key opens the exit dialog; its right soft key ends the MIDlet.
		press(SOFT_LEFT, SOFT_RIGHT);
		assertTrue(ended());
	}

	@Test
	public void newGameShowsFirstItemAndCursor() throws Exception
	{
		newGame();
		// A new game puts the cursor two rows below the first item at (17, 18).
		assertEquals(17, get("CursorItem", "tileX"));
		assertEquals(20, get("CursorItem", "tileY"));
		assertEquals(0, count("progress"));
		assertEquals(ITEM, pixel(17 * 8, 18 * 8));
		assertEquals(CURSOR, pixel(17 * 8 + 3, 20 * 8 + 3));
	}

	@Test
	public void playTakesItemsThroughTheScenario() throws Exception
	{
		newGame();
		// A pick-up away from the item's tile leaves phase at 0.
		press(Canvas.KEY_NUM5);
		assertEquals(0, get("CursorItem", "phase"));
		pickAt(17, 18, 1);
		// The second entry stays on stage 0, and the third moves the view by one stage, to viewX
		// 176.
		assertEquals(0, count("stage"));
		assertEquals(ITEM, pixel(12 * 8, 18 * 8));
		pickAt(12, 18, 2);
		assertEquals(1, count("stage"));
		assertEquals(176, get("CursorItem", "viewX"));
		assertEquals(ITEM, pixel(5 * 8, 10 * 8));
		pickAt(5, 10, 3);
		assertEquals(false, get("CursorItem", "hasData"));
		assertEquals(null, get("CursorItem", "current"));
		// With no entry left, 5 does nothing, and 30 presses, more than the distance to the
		// corner, show the clamp at (0, 0).
		press(Canvas.KEY_NUM5);
		assertEquals(0, get("CursorItem", "phase"));
		for (int i = 0; i < 30; i++)
		{
			press(LEFT, UP);
		}
		assertEquals(0, get("CursorItem", "tileX"));
		assertEquals(0, get("CursorItem", "tileY"));
	}

	@Test
	public void saveAndContinueAtNextStart() throws Exception
	{
		newGame();
		pickAt(17, 18, 1);
		pickAt(12, 18, 2);
		// The game's left soft key opens state 7, and its right soft key saves and ends the
		// MIDlet.
		press(SOFT_LEFT);
		assertEquals(7, get("MenuScreen", "state"));
		press(SOFT_RIGHT);
		assertEquals(true, get("MenuScreen", "saving"));
		assertTrue(ended());
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("save", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		// A count byte plus 28 four-byte records gives 1 + 28 × 4 = 113 bytes.
		assertEquals(1 + 28 * 4, saved.length);
		assertEquals(28, saved[0]);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
		assertEquals(1, get("MenuScreen", "state"));
		newGame();
		assertEquals(2, count("progress"));
		assertEquals(1, count("stage"));
		assertEquals(176, get("CursorItem", "viewX"));
		assertEquals(ITEM, pixel(5 * 8, 10 * 8));
	}

	@Test
	public void leavingWithNoLeadsToMenuOne() throws Exception
	{
		newGame();
		pickAt(17, 18, 1);
		// Answering the save prompt with the left soft key leaves without saving and opens state
		// 1. There the first item resumes the kept game, and DOWN plus FIRE starts over at
		// progress 0.
		press(SOFT_LEFT, SOFT_LEFT);
		assertEquals(1, get("MenuScreen", "state"));
		newGame();
		assertEquals(1, count("progress"));
		assertEquals(ITEM, pixel(12 * 8, 18 * 8));
		press(SOFT_LEFT, SOFT_LEFT, DOWN);
		newGame();
		assertEquals(0, count("progress"));
		assertEquals(ITEM, pixel(17 * 8, 18 * 8));
	}

	@Test
	public void noSaveFromProgress81() throws Exception
	{
		newGame();
		Object progress = get("GameCanvas", "progress");
		// Progress is forced to 81 so that the save prompt's right soft key ends the MIDlet
		// without writing a record.
		field(progress, null, "count").setInt(progress, 81);
		press(SOFT_LEFT, SOFT_RIGHT);
		assertTrue(ended());
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("save", true);
		assertEquals(0, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void pauseAndResumeKeepOneLoop() throws Exception
	{
		// Pausing and then starting must keep the same loop thread alive and the same canvas
		// shown.
		Object loop = get("GameCanvas", "thread");
		Canvas canvas = (Canvas) display.getCurrent();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(loop, get("GameCanvas", "thread"));
		assertTrue(((Thread) loop).isAlive());
		assertSame(canvas, display.getCurrent());
	}
}
