import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager
{
	// The game as item records: two big-endian shorts {item, count} for each item.
	public static byte[][] read()
	{
		byte[][] records = new byte[GameCanvas.levels.length][];
		for (int i = 0; i < records.length; i++)
		{
			int count = GameCanvas.levels[i].count;
			records[i] = new byte[] {(byte) (i >> 8), (byte) i, (byte) (count >> 8), (byte) count};
		}
		return records;
	}

	// Stores the records as the one record of the store "save", laid out as runonce.bin.
	public static void write(byte[][] records)
	{
		// Paints the saving text that MenuScreen.saveGame has just turned on.
		Main.instance.canvas.repaint();
		Main.instance.canvas.serviceRepaints();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(records.length);
		for (int i = 0; i < records.length; i++)
		{
			out.write(records[i], 0, 4);
		}
		byte[] data = out.toByteArray();
		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	// A signed byte count, then that many 4-byte records.
	static byte[][] readRecords(InputStream in)
	{
		DataInputStream s = new DataInputStream(in);
		byte[][] records = new byte[0][];
		try
		{
			records = new byte[s.readByte()][4];
			for (int i = 0; i < records.length; i++)
			{
				s.readFully(records[i]);
			}
			s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return records;
	}
}
