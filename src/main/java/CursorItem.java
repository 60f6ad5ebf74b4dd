import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CursorItem
{
	public Image image;
	public short[][][][] frames;
	public int tick;
	public int count;

	// The cursor's tile on the screen.
	public static int tileX;
	public static int tileY;
	// The view's top-left corner in the world.
	public static int viewX;
	public static int viewY;

	// The scenario: the current entry {stage, tileX, tileY, item}, its index, and phase 0 while
	// its item waits, 1 while it is being picked up.
	public static int index;
	public static int phase;
	public static boolean ready;
	public static boolean hasData;
	public static byte[] current;

	// The items of the game, loaded once per game and shared; GameCanvas.reset drops them.
	static CursorItem[] items;
	private static Image sheet;
	private static short[][][][] sheetFrames;

	public static CursorItem create(int count)
	{
		CursorItem item = new CursorItem();
		item.count = count;
		return item;
	}

	// Item i draws frame set i of the items sheet.
	public static CursorItem load(int i)
	{
		if (items == null)
		{
			items = new CursorItem[28];
			try
			{
				sheet = Image.createImage("/images/items/items.png");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			sheetFrames = GameCanvas.loadFrames("/images/items/items.bin");
		}
		if (items[i] == null)
		{
			items[i] = create(0);
			items[i].image = sheet;
			items[i].frames = sheetFrames;
		}
		return items[i];
	}

	public static byte[][] loadScenario(String path)
	{
		return SaveManager.readRecords(path.getClass().getResourceAsStream(path));
	}

	// Each record is two big-endian shorts {item, count}.
	public static void apply(byte[][] records)
	{
		for (int i = 0; i < records.length; i++)
		{
			load(records[i][0] << 8 | records[i][1] & 0xFF).count = (short) (records[i][2] << 8 | records[i][3] & 0xFF);
		}
	}

	public static void setStage(int n)
	{
		GameCanvas.stage.count = n;
	}

	public static int stageOffset(int n)
	{
		return n * 176;
	}

	public static void setView(int x, int n, int y)
	{
		viewX = stageOffset(n) + x;
		viewY = y;
	}

	// The progress is the index of the next scenario entry.
	public static void advance()
	{
		index = GameCanvas.progress.count;
		hasData = index < GameCanvas.scenarioData.length;
	}
}
