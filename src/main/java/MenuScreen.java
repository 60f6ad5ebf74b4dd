/*
 * Runs the game's start menu: the constructor loads images and frame data, then builds a table of
 * items per menu state whose screen positions come from that frame data, so the frames must load
 * before initItems runs. Each frame, render draws the current state's art, soft-key labels and
 * items. handleKey moves the selection, follows an item's target or returnState, and either starts
 * the game through loadGame or saves and quits. The state, selection, mode and frame data live in
 * static fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	/**
	 * Indexed [state][slot]; addItem fills slots in order, so a state's items are contiguous and
	 * the first null slot marks the end, which selectNext and selectPrevious rely on.
	 */
	private MenuItem[][] items;
	private MenuItem currentItem;

	public static int selection;
	/**
	 * Only states 0, 1, 4, 5, 6 and 7 get items; 0 and 1 are the two main menus, and 6 and 7 are
	 * the exit prompts reached from them.
	 */
	public static int state;
	
	/**
	 * Picks the soft-key labels in render and the branch taken by keys 5 and 6; render refreshes
	 * it from the selected item.
	 */
	public static int mode;
	public static short[][][][] frames;

	public Image background;
	public Image menuImage;
	public Image overlayImage;

	public static boolean saving = false;

	/**
	 * Frame index drawn behind the help and exit screens (states 4 to 7).
	 */
	public static int menuFrame = 2;

	public MenuScreen()
	{
		// Only six slots per row are ever filled by addItem, and render shows at most five.
		this.items = new MenuItem[20][20];
		this.currentItem = new MenuItem();

		selection = 0;
		mode = 9;

		try
		{
			this.background = Image.createImage("/images/menu/background.png");
			this.menuImage = Image.createImage("/images/menu/menu.png");
			this.overlayImage = Image.createImage("/images/menu/background.png");
			frames = GameCanvas.loadFrames("/images/menu/menu.bin");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Must follow the loading above, since initItems reads item coordinates from frames.
		initItems();
	}

	/**
	 * Keys 0 and 1 move the selection, 4 activates, 5 goes back or opens the exit prompt, and 6
	 * activates or, in mode 10, confirms exit.
	 */
	public final void handleKey(int key)
	{
		switch (key)
		{
			case 0:
				selectPrevious();
				break;

			case 1:
				selectNext();
				break;

			case 2:
				break;

			case 3:
				break;

			case 4:
				activateSelected();
				break;

			case 5:
				if (mode == 9)
				{
					if (state == 0)
					{
						state = 6;
					}
					else
					{
						if (state == 1)
						{
							state = 7;
						}
					}
					// The prompt states hold a single item in slot 0, and render indexes
					// items[state][selection], so selection must be reset.
					selection = 0;
					return;
				}
				if (mode == 11 || mode == 13)
				{
					goToState();
				} else
				if (mode == 10)
				{
					goToState();
				}
				break;

			case 6:
				if (mode == 9 || mode == 11 || mode == 12)
				{
					activateSelected();
				} else
				if (mode == 10)
				{
					// A save is written only when levels are loaded and progress.count is below
					// 81.
					if (GameCanvas.levels != null && GameCanvas.progress.count < 81)
					{
						saveGame();
					}
					Main.instance.destroyApp(true);
					Main.instance.notifyDestroyed();
				}
				break;
		}
	}

	/**
	 * The flag makes render show the saving text; the data read by SaveManager is written back
	 * before GameCanvas shuts down.
	 */
	public static void saveGame() {
		saving = true;
		SaveManager.write(SaveManager.read());
		GameCanvas.shutdown();
	}

	public final void render(Graphics g)
	{
		System.gc();
		if(state == 0 || state == 1)
		{
			menuFrame = 2;
		}
		// The soft-key labels come from the selected item's mode, so mode is refreshed
		// from the current item on every frame.
		mode = items[state][selection].mode;
		if (background != null)
		{
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (menuImage != null)
		{
			if (state == 0)
			{
				GameCanvas.drawFrame(menuImage, 0, 0, g, frames[4][0]);
			}
			if (state == 1)
			{
				GameCanvas.drawFrame(menuImage, 0, 0, g, frames[4][1]);
			}
			if (state == 0)
			{
				// State 0 offsets the frame by one: selection 0 draws frames[1][0], while in state
				// 1 selection 0 draws frames[0][0].
				GameCanvas.drawFrame(menuImage, 0, 0, g, frames[selection + 1][0]);
			}
			if (state == 1)
			{
				GameCanvas.drawFrame(menuImage, 0, 0, g, frames[selection][0]);
			}
			if (state == 6 || state == 7 || state == 4 || state == 5)
			{
				GameCanvas.drawFrame(menuImage, 0, 0, g, frames[menuFrame][0]);
				g.setClip(0, 0, 176, 204);
				g.drawImage(overlayImage, frames[2][1][1][4], frames[2][1][1][5], Graphics.TOP | Graphics.LEFT);
				if (saving)
					Main.drawText("СОХРАНЕНИЕ...", frames[2][2][1][4] + 10,frames[2][2][1][5] + 30,g,1);
				if (state == 4 || state == 5)
				{
					Main.drawCursorHelp(g);
				}
			}
		}
		if (mode == 9)
		{
			Main.drawText("ВЫХОД", 5, 194, g, 0);
			Main.drawText("ВЫБОР", 147, 194, g, 0);
		}
		if (mode == 10)
		{
			Main.drawText("НЕТ", 5, 194, g, 0);
			Main.drawText("   ДА", 147, 194, g, 0);
		}
		if (mode == 11)
		{
			Main.drawText("НАЗАД", 5, 194, g, 0);
			Main.drawText("ВЫБОР", 147, 194, g, 0);
		}
		if (mode == 13)
		{
			Main.drawText("НАЗАД", 5, 194, g, 0);
		}
		if (mode == 12)
		{
			Main.drawText("ВЫБОР", 147, 194, g, 0);
		}
		// Selected item is drawn with style 2, the rest with style 1.
		for (int k = 0; k < 5; k++)
		{
			if (items[state][k] != null)
			{
				currentItem = items[state][k];
				if (k == selection)
				{
					Main.drawText(currentItem.label, currentItem.x, currentItem.y, g, 2);
				} else
				{
					Main.drawText(currentItem.label, currentItem.x, currentItem.y, g, 1);
				}
			}
		}

	}

	/**
	 * Appends to the first free of six slots in row i; if all six are taken the item is dropped
	 * without notice.
	 */
	private void addItem(int i, String s, int j, int k, int l, int i1, int j1)
	{
		for (int k1 = 0; k1 < 6; k1++)
		{
			if (items[i][k1] == null)
			{
				items[i][k1] = new MenuItem(s, j, k, l, i1, j1);
				return;
			}
		}

	}

	/**
	 * Wraps on the first empty slot: in state 1 with three items, selection 2 becomes 3, slot 3 is
	 * null, so it returns to 0.
	 */
	private void selectNext()
	{
		selection++;
		if (items[state][selection] == null)
		{
			selection = 0;
		}
	}

	private void selectPrevious()
	{
		// Post-decrement: from 0 it searches for the first empty slot and steps back one, landing
		// on the last item (2 in state 1); otherwise it just moves down.
		if (selection-- == 0)
		{
			for (int i = 0; i < 6; i++)
			{
				if (items[state][i] == null)
				{
					i--;
					selection = i;
					return;
				}
			}

		}
	}

	/**
	 * In states 4 to 7 the items also carry target 8, but neither branch below matches those
	 * states, so activating does nothing there.
	 */
	private void activateSelected()
	{
		// a target of 8 starts or resumes the game, any other value is the next menu
		if (items[state][selection].target == 8)
		{
			if (state == 0 && selection == 0)
			{
				GameCanvas.resetRequested = true;
				GameCanvas.reloadRequested = true;
				// Menu images and frame data are released before loadGame so they can be collected
				// before level data is loaded.
				menuImage = null;
				background = null;
				overlayImage = null;
				frames = null;
				System.gc();
				loadGame();
			}
			if (state == 1)
			{
				if (selection == 0)
				{
					// Without saved data, game state is reset first; either way the game then
					// starts in gameState 2 with pendingStart set.
					if (GameCanvas.savedData == null)
					{
						GameCanvas.resetState();
						GameCanvas.reset();
						menuImage = null;
						background = null;
						overlayImage = null;
						frames = null;
						System.gc();
						GameCanvas.resetRequested = true;
						GameCanvas.reloadRequested = true;
						loadGame();
					} else
					{
						GameCanvas.resetRequested = true;
						GameCanvas.reloadRequested = true;
						menuImage = null;
						background = null;
						overlayImage = null;
						frames = null;
						System.gc();
						loadGame();
					}
					GameCanvas.gameState = 2;
					GameCanvas.pendingStart = true;
				} else
				if (selection == 1)
				{
					GameCanvas.resetRequested = true;
					GameCanvas.reloadRequested = true;
					menuImage = null;
					background = null;
					overlayImage = null;
					frames = null;
					System.gc();
					// Clearing saved data makes loadGame apply the runonce defaults, so this
					// starts a fresh game.
					GameCanvas.savedData = null;
					loadGame();
					selection = 0;
				}
			}
		} else
		{
			state = items[state][selection].target;
			selection = 0;
			mode = items[state][selection].mode;
		}
	}

	/**
	 * Returns to the item's returnState and takes the mode from that state's first item.
	 */
	private void goToState()
	{
		state = items[state][selection].returnState;
		selection = 0;
		mode = items[state][selection].mode;
	}

	private void initItems()
	{
		addItem(0, "НОВАЯ ИГРА", frames[0][1][3][4], frames[0][1][3][5], 8, 0, 9);
		addItem(0, "ПОМОЩЬ", frames[0][1][2][4], frames[0][1][2][5], 4, 0, 9);
		addItem(1, "ПРОДОЛЖИТЬ", frames[1][1][1][4], frames[1][1][1][5], 8, 1, 9);
		addItem(1, "НОВАЯ ИГРА", frames[1][1][4][4], frames[1][1][4][5], 8, 1, 9);
		addItem(1, "ПОМОЩЬ", frames[1][1][3][4], frames[1][1][3][5], 5, 1, 9);
		addItem(4, "ПОМОЩЬ", frames[2][3][1][4], frames[2][3][1][5], 8, 0, 13);
		addItem(5, "ПОМОЩЬ", frames[2][3][1][4], frames[2][3][1][5], 8, 1, 13);
		addItem(6, "ВЫХОД ИЗ ИГРЫ?", frames[2][2][1][4], frames[2][2][1][5], 8, 0, 10);
		addItem(7, "ВЫХОД ИЗ ИГРЫ?", frames[2][2][1][4], frames[2][2][1][5], 8, 1, 10);
	}

	private void loadGame()
	{
		GameCanvas.reset();
		CursorItem.tileX = 17;
		CursorItem.tileY = 20;

		GameCanvas.scenarioData = CursorItem.loadScenario("/images/scenario.bin");
		GameCanvas.progress = CursorItem.load(0);
		GameCanvas.stage = CursorItem.load(1);
		GameCanvas.thirdData = CursorItem.load(2);
		GameCanvas.fifthData = CursorItem.load(5);
		GameCanvas.counts = new int[3];
		GameCanvas.offsets = new int[3];
		GameCanvas.levels = new CursorItem[28];

		for (int i = 0; i < 28; i++)
			GameCanvas.levels[i] = CursorItem.load(i);

		// Saved data wins over the runonce defaults and is cleared once applied, so a later load
		// falls back to defaults.
		if (GameCanvas.savedData == null)
		{
			CursorItem.apply(loadRunOnceData());
		} else
		{
			CursorItem.apply(GameCanvas.savedData);
			GameCanvas.savedData = null;
			System.gc();
		}
		CursorItem.setStage(GameCanvas.stage.count);
		GameCanvas.offset = CursorItem.stageOffset(GameCanvas.stage.count);
		CursorItem.setView(0, GameCanvas.stage.count, 0);
		// When no scenario entry is active yet, advances once and takes the entry at index only if
		// data was found.
		if(!CursorItem.ready)
		{
			CursorItem.phase = 0;
			CursorItem.advance();
			if(CursorItem.hasData)
			{
				CursorItem.current = GameCanvas.scenarioData[CursorItem.index];
				CursorItem.ready = true;
			}
		}
		GameCanvas.gameState = 2;
	}

	/**
	 * Format is one signed count byte followed by count records of four bytes each; if the count
	 * read fails, count stays 0 and an empty array is returned.
	 */
	private static byte[][] loadRunOnceData()
	{
		String path = "/images/runonce.bin";
		DataInputStream s = new DataInputStream(path.getClass().getResourceAsStream(path));

		byte count = 0;
		try
		{
			count = s.readByte();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
		}
		byte[][] items = new byte[count][4];
		try
		{
			for (int i = 0; i < count; i++)
			{
				for (int n = 0; n < 4; n++)
				{
					items[i][n] = s.readByte();
				}
			}
			s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		System.gc();
		return items;
	}

}
