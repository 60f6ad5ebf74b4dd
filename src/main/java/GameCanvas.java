/*
 * Runs the game screen and passes everything else to MenuScreen. A loop thread sleeps 100 ms per
 * pass, advancing the cursor's animation tick and repainting. Key presses move the cursor over a
 * 22 by 25 tile grid or start a pick-up. A pick-up on the current scenario entry's stage and tile
 * sets phase 1. When the pick-up frames have played, take raises progress and loads the next entry
 * from scenarioData, moving the view to that entry's stage. The loop, paint and keyPressed all
 * share state through static fields here and in CursorItem.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCn implements Runnable
{
	public static byte[][] savedData;
	public static byte[][] scenarioData;

	// Items 0 and 1, whose counts are the progress and the stage, 2 and 5, and all 28 in levels.
	public static CursorItem progress;
	public static CursorItem stage;
	public static CursorItem thirdData;
	public static CursorItem fifthData;
	public static CursorItem[] levels;

	public static int[] counts;
	public static int[] offsets;
	/**
	 * Set by take to the current entry's stage offset, which is the stage times 176.
	 */
	public static int offset;

	public static int screen;
	// 2 while the game screen shows, else the menu.
	public static int gameState;

	public static boolean redraw;
	public static boolean redrawBackground;
	public static boolean resetRequested;
	/**
	 * When set, the loop loads the cursor's image and frames on its own thread and then clears the
	 * flag; until then cursor stays null, and paint and keys skip it.
	 */
	public static boolean reloadRequested;
	public static boolean pendingStart;

	// MenuScreen's keys 0 to 6 by key code, else 0 to 4 by game action.
	private static final int[] KEY_CODES = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, -6, -7};
	private static final int[] ACTIONS = {UP, DOWN, LEFT, RIGHT, FIRE};

	private static Thread thread;
	// The game screen's cursor: frame set 0 while moving, 1 by default, 2 while picking up.
	private static CursorItem cursor;
	private static boolean moving;

	private MenuScreen menu;

	public GameCanvas()
	{
		menu = new MenuScreen();
	}

	public final void start()
	{
		// Only one loop thread is started, so a later start, such as on resume, keeps the running
		// loop until shutdown clears the field.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public static void shutdown()
	{
		// Clearing the field makes the loop's condition fail, so the thread ends after its current
		// pass.
		thread = null;
	}

	public static void reset()
	{
		// With items dropped, the next CursorItem.load reloads the sheet and creates fresh items
		// with count 0.
		CursorItem.items = null;
		CursorItem.ready = false;
		CursorItem.current = null;
	}

	public static void resetState()
	{
		gameState = 0;
		pendingStart = false;
	}

	public final void run()
	{
		while (thread == Thread.currentThread())
		{
			if (reloadRequested)
			{
				reloadRequested = false;
				CursorItem item = CursorItem.create(2);
				try
				{
					item.image = Image.createImage("/images/items/cursor.png");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				item.frames = loadFrames("/images/items/cursor.bin");
				cursor = item;
			}
			// The tick counts passes since the last press; when it reaches the length of the
			// current set, a pick-up completes or a move ends. For example, with a 3-frame pick-up
			// set, the ticks go 1, 2, and at 3 take runs.
			if (gameState == 2 && cursor != null && ++cursor.tick >= cursor.frames[cursorSet()].length)
			{
				if (CursorItem.phase == 1)
				{
					take();
				}
				moving = false;
			}
			repaint();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private static int cursorSet()
	{
		// A pick-up outranks movement, and the default set shows when the cursor is neither moving
		// nor picking up.
		return CursorItem.phase == 1 ? 2 : moving ? 0 : 1;
	}

	// The pick-up has played once: the progress grows and the scenario goes on to the next entry,
	// on that entry's stage.
	private static void take()
	{
		progress.count++;
		CursorItem.phase = 0;
		CursorItem.advance();
		// With no entry left, ready turns false and current stays null, so paint draws no item and
		// key 4 finds nothing to take.
		CursorItem.ready = CursorItem.hasData;
		CursorItem.current = null;
		if (CursorItem.hasData)
		{
			CursorItem.current = scenarioData[CursorItem.index];
			CursorItem.setStage(CursorItem.current[0]);
			offset = CursorItem.stageOffset(CursorItem.current[0]);
			CursorItem.setView(0, CursorItem.current[0], 0);
		}
	}

	public final void paint(Graphics g)
	{
		if (gameState != 2)
		{
			menu.render(g);
			return;
		}
		// Clears the 176 by 204 game area, whose width equals one stage's width in stageOffset.
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
		byte[] entry = CursorItem.current;
		if (entry != null)
		{
			CursorItem item = levels[entry[3]];
			// Draws the first frame of the entry's frame set at its world position less the view.
			// For example, entry {1, 5, 10, i} with viewX 176 gives x = 176 + 40 - 176 = 40 and y
			// = 80.
			drawFrame(item.image, CursorItem.stageOffset(entry[0]) + entry[1] * 8 - CursorItem.viewX, entry[2] * 8 - CursorItem.viewY, g, item.frames[entry[3]][0]);
		}
		if (cursor != null)
		{
			short[][][] set = cursor.frames[cursorSet()];
			// Only the default set loops; the moving and pick-up sets hold their last frame once
			// the tick passes their length.
			drawFrame(cursor.image, CursorItem.tileX * 8, CursorItem.tileY * 8, g, set[frameIndex(set, cursor.tick, set == cursor.frames[1])]);
		}
	}

	protected final void keyPressed(int keyCode)
	{
		// Key codes are checked first, giving the numeric keys and the soft keys -6 and -7 keys 0
		// to 6; any other code falls back to its game action, giving 0 to 4.
		int key = indexOf(KEY_CODES, keyCode);
		if (key < 0)
		{
			key = indexOf(ACTIONS, getGameAction(keyCode));
		}
		if (key < 0)
		{
			return;
		}
		if (gameState != 2)
		{
			menu.handleKey(key);
		}
		else if (cursor != null && CursorItem.phase == 0)
		{
			playKey(key);
		}
		repaint();
	}

	private static int indexOf(int[] keys, int code)
	{
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] == code)
			{
				return i;
			}
		}
		return -1;
	}

	private void playKey(int key)
	{
		// Key 5, the first soft key, snapshots every item count into savedData and opens menu
		// state 7 on a new MenuScreen; resetState then leaves the game screen.
		if (key == 5)
		{
			// The game is kept in savedData, so ПРОДОЛЖИТЬ resumes it.
			savedData = SaveManager.read();
			menu = new MenuScreen();
			MenuScreen.state = 7;
			resetState();
		}
		else if (key == 4)
		{
			byte[] entry = CursorItem.current;
			// A pick-up starts only when the cursor is on the entry's tile and the entry's stage
			// is the current one; otherwise the press does nothing.
			if (entry != null && entry[0] == stage.count && entry[1] == CursorItem.tileX && entry[2] == CursorItem.tileY)
			{
				CursorItem.phase = 1;
				cursor.tick = 0;
			}
		}
		else if (key < 4)
		{
			// Keys 0 to 3 are up, down, left and right; x is clamped to 0..21 and y to 0..24, so a
			// press past an edge leaves the cursor there.
			CursorItem.tileX = Math.max(0, Math.min(21, CursorItem.tileX + (key == 2 ? -1 : key == 3 ? 1 : 0)));
			CursorItem.tileY = Math.max(0, Math.min(24, CursorItem.tileY + (key == 0 ? -1 : key == 1 ? 1 : 0)));
			moving = true;
			cursor.tick = 0;
		}
	}

	// Sets of frames of parts {srcX, srcY, w, h, dx, dy}, each count a byte.
	public static short[][][][] loadFrames(String path)
	{
		DataInputStream s = new DataInputStream(path.getClass().getResourceAsStream(path));
		short[][][][] sets = new short[0][][][];
		try
		{
			// If a read fails, the sets filled so far are returned with unread slots null; if the
			// first byte fails, an empty array is returned.
			sets = new short[s.readByte()][][][];
			for (int i = 0; i < sets.length; i++)
			{
				sets[i] = new short[s.readByte()][][];
				for (int j = 0; j < sets[i].length; j++)
				{
					sets[i][j] = new short[s.readByte()][6];
					for (int k = 0; k < sets[i][j].length; k++)
					{
						for (int n = 0; n < 6; n++)
						{
							sets[i][j][k][n] = s.readShort();
						}
					}
				}
			}
			s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sets;
	}

	public static int frameIndex(short[][][] set, int tick, boolean loop)
	{
		// With looping, a 4-frame set at tick 9 gives 9 % 4 = 1; without it, tick 9 gives min(9,
		// 3) = 3, which holds the last frame.
		return loop ? tick % set.length : Math.min(tick, set.length - 1);
	}

	// Draws each part through a clip of its size; the clip is left set.
	public static void drawFrame(Image image, int x, int y, Graphics g, short[][] frame)
	{
		for (int i = 0; i < frame.length; i++)
		{
			short[] part = frame[i];
			// The clip confines drawing to the part's box at (x+dx, y+dy), and the sheet is offset
			// by srcX, srcY so the part's source rectangle lands in that box.
			g.setClip(x + part[4], y + part[5], part[2], part[3]);
			g.drawImage(image, x + part[4] - part[0], y + part[5] - part[1], Graphics.TOP | Graphics.LEFT);
		}
	}
}
