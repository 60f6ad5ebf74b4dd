/*
 * Prepares the program at startup. It loads each font image named in Main.fontImageNames. If the
 * "save" store already holds a record, it reads that record's item records into
 * GameCanvas.savedData and sets menu state 1.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StartupScreen
{
	public StartupScreen()
	{
		Main.fontImages = new Image[Main.fontImageNames.length];
		try
		{
			// A failing image ends the loop, leaving the later entries null.
			for (int i = 0; i < Main.fontImages.length; i++)
			{
				Main.fontImages[i] = Image.createImage("/images/" + Main.fontImageNames[i] + ".png");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// A saved game makes the menu offer ПРОДОЛЖИТЬ.
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0)
			{
				GameCanvas.savedData = SaveManager.readRecords(new ByteArrayInputStream(store.getRecord(1)));
				MenuScreen.state = 1;
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
}
