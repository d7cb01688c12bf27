final class PaletteEntry
{
	private static PaletteEntry[]	primaryTable;

	private static final String[]	strings	;
	static
	{
	    String[] encoded = { "", "", "", "" };
	    String[] tmp = new String[4];
	    for (int step = 0; step < encoded.length; step++) {
	      char[] chars = encoded[step].toCharArray();
	      for (int idx = 0; idx < chars.length; idx++) {
	        char ch = chars[idx];
	        int mode2 = idx % 5;
	        switch (mode2) {
	          case 0:
	            ch ^= 94;
	            break;
	          case 1:
	            ch ^= 6;
	            break;
	          case 2:
	            ch ^= 101;
	            break;
	          case 3:
	            ch ^= 21;
	            break;
	          default:
	            ch ^= 4;
	            break;
	        }
	        chars[idx] = ch;
	      }
	      String key = new String(chars).intern();
	      tmp[step] = key;
	    }
	    strings = tmp;
	  }

	private static PaletteEntry[]	secondaryTable;

	int index = -1;
	int colorWord;
	int altColor = -1;

	boolean active;
	int stride;
	int height;
	int width;

	int seed;
	int limit;
	boolean wrapped;
	boolean visible;

	private PaletteEntry()
	{
		index = -1;
		altColor = 0;
		colorWord = 0;
		active = true;
		stride = 512;

		width = 64;
		height = 8;

		seed = 1190717;
		limit = 127;
		wrapped = false;
		visible = true;
	}

	public static int size(boolean flag)
	{
		int i = Config.state;
		int j = LocDefinition.game.getMode();
		if (i == 0)
		{
			if (j == 14682)
				flag = false;
			j = flag ? 1 : 0;
		}
		if (i == 0)
			j = j != 0 ? secondaryTable.length : primaryTable.length;
		return j;
	}

	public static PaletteEntry getTable(int i, boolean flag)
	{
		int j = LocDefinition.game.getMode();
		if (Config.state == 0)
		{
			if (j == 14682)
				flag = false;
			j = flag ? 1 : 0;
		}
		return j != 0 ? secondaryTable[i] : primaryTable[i];
	}

	static void loadTables(Archive archive)
	{
		BitReader bitreader = new BitReader(archive.getEntry(strings[0]));
		int l = bitreader.readUnsignedShort();
		System.out.println(strings[2] + l);
		if (primaryTable == null)
			primaryTable = new PaletteEntry[l];
		for (int i1 = 0; i1 < l; i1++)
		{
			if (primaryTable[i1] == null)
				primaryTable[i1] = new PaletteEntry();
			PaletteEntry paletteentry = primaryTable[i1];
			paletteentry.readRecord(bitreader);
		}
		bitreader = new BitReader(archive.getEntry(strings[3]));
		l = bitreader.readUnsignedShort();
		System.out.println(strings[1] + l);
		if (secondaryTable == null)
			secondaryTable = new PaletteEntry[l];
		for (int i1 = 0; i1 < l; i1++)
		{
			if (secondaryTable[i1] == null)
				secondaryTable[i1] = new PaletteEntry();
			PaletteEntry paletteentry2 = secondaryTable[i1];
			paletteentry2.readRecord(bitreader);
		}
	}

	private static int encodeColor(int i)
	{
		int j = i;
		if (Config.state == 0)
			j = i != 0xff00ff ? rgbToPacked(i) : -1;
		return j;
	}

	// RGB to packed HSL: 6 bits hue, 3 bits saturation, 7 bits lightness
	private static int rgbToPacked(int i)
	{
		double d = (double)(i >>> 16 & 255) / 256D;
		double d1 = (double)(i >>> 8 & 255) / 256D;
		double d2 = (double)(i & 255) / 256D;
		double d3 = d;
		if (d3 > d1)
			d3 = d1;
		if (d3 > d2)
			d3 = d2;
		double d6 = d;
		if (d1 > d6)
			d6 = d1;
		if (d2 > d6)
			d6 = d2;
		double d7 = 0.0D;
		double d5 = 0.0D;
		double d4 = (d3 + d6) / 2D;
		if (d6 != d3)
		{
			if (d4 < 0.5D)
				d5 = (d6 - d3) / (d3 + d6);
			if (d6 == d)
				d7 = (d1 - d2) / (d6 - d3);
			else if (d6 == d1)
				d7 = (d2 - d) / (d6 - d3) + 2D;
			else if (d6 == d2)
				d7 = (d - d1) / (d6 - d3) + 4D;
			if (d4 >= 0.5D)
				d5 = (d6 - d3) / (2D - d3 - d6);
		}
		int hue = (int)((d7 / 6D) * 256D);
		int j = (int)(d5 * 256D);
		int i1 = (int)(d4 * 256D);
		if (j < 0)
			j = 0;
		else if (j > 255)
			j = 255;
		if (i1 < 0)
			i1 = 0;
		else if (i1 > 255)
			i1 = 255;
		if (i1 > 242)
			j >>= 4;
		else if (i1 > 217)
			j >>= 3;
		else if (i1 > 192)
			j >>= 2;
		else if (i1 > 179)
			j >>= 1;
		return (i1 >> 1) + ((j >> 5) << 7) + (((hue & 0xff) >> 2) << 10);
	}

	private void readRecord(BitReader bitreader)
	{
		int i = Config.state;
		// with Config.state set, each case falls through into the next one
		while (true)
		{
			switch (bitreader.readByte())
			{
			case 0: // '\0'
				return;

			case 1: // '\001'
				colorWord = encodeColor(bitreader.readMedium());
				if (i == 0)
					continue;

			case 2: // '\002'
				index = bitreader.readByte();
				if (i == 0 && index != 65535)
					continue;
				index = -1;
				if (i == 0)
					continue;

			case 3: // '\003'
				index = bitreader.readShort();
				if (i == 0)
					continue;

			case 5: // '\005'
				active = false;
				if (i == 0)
					continue;

			case 7: // '\007'
				altColor = encodeColor(bitreader.readMedium());
				if (i == 0)
					continue;

			case 8: // '\b'
				if (i == 0)
					continue;

			case 9: // '\t'
				stride = bitreader.readShort() << 2;
				if (i == 0)
					continue;

			case 10: // '\n'
				visible = false;
				if (i == 0)
					continue;

			case 11: // '\013'
				height = bitreader.readByte();
				if (i == 0)
					continue;

			case 12: // '\f'
				wrapped = true;
				if (i == 0)
					continue;

			case 13: // '\r'
				seed = bitreader.readMedium();
				if (i == 0)
					continue;

			case 14: // '\016'
				width = bitreader.readByte() << 2;
				if (i == 0)
					continue;

			case 16: // '\020'
				limit = bitreader.readByte();
				continue;

			default:
				continue;
			}
		}
	}

}
