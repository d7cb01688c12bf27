/**
 * Holds two static tables of palette records that are read from an archive and looked up by index.
 * loadTables reads a count and then one opcode-tagged record per entry from each of two archive
 * entries, filling primaryTable and secondaryTable. size and getTable choose a table from a flag,
 * except that when Config.state is 0 a game mode of 14682 forces the primary table. Record colors
 * are converted into a packed 16-bit HSL value by encodeColor and rgbToPacked. loadTables must run
 * before size or getTable reads the tables.
 */
final class PaletteEntry
{
	private static PaletteEntry[]	primaryTable;

	private static final String[]	strings	;
	static
	{
	    // Each char is XORed with a key chosen by its position modulo 5, and the result is
	    // interned. Entries 0 and 3 name archive entries, and entries 1 and 2 prefix the count log
	    // lines.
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

	/**
	 * These defaults hold until readRecord overwrites the fields that a record's opcodes name.
	 * altColor starts at 0 here, replacing its field initializer of -1.
	 */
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

	public static int size(boolean secondary)
	{
		int i = Config.state;
		int result = LocDefinition.game.getMode();
		if (i == 0)
		{
			// Game mode 14682 ignores the caller's flag and always selects the primary table.
			if (result == 14682)
				secondary = false;
			result = secondary ? 1 : 0;
		}
		if (i == 0)
			result = result != 0 ? secondaryTable.length : primaryTable.length;
		return result;
	}

	public static PaletteEntry getTable(int index, boolean secondary)
	{
		int mode = LocDefinition.game.getMode();
		if (Config.state == 0)
		{
			if (mode == 14682)
				secondary = false;
			mode = secondary ? 1 : 0;
		}
		// Throws a NullPointerException before loadTables has run, and an
		// ArrayIndexOutOfBoundsException for an index outside the chosen table.
		return mode != 0 ? secondaryTable[index] : primaryTable[index];
	}

	static void loadTables(Archive archive)
	{
		BitReader reader = new BitReader(archive.getEntry(strings[0]));
		int count = reader.readUnsignedShort();
		System.out.println(strings[2] + count);
		// The arrays and their entries are created only once. On a later call they are reused
		// without being reset, so an entry keeps earlier values for any field its new record does
		// not set.
		if (primaryTable == null)
			primaryTable = new PaletteEntry[count];
		for (int i = 0; i < count; i++)
		{
			if (primaryTable[i] == null)
				primaryTable[i] = new PaletteEntry();
			primaryTable[i].readRecord(reader);
		}
		reader = new BitReader(archive.getEntry(strings[3]));
		count = reader.readUnsignedShort();
		System.out.println(strings[1] + count);
		if (secondaryTable == null)
			secondaryTable = new PaletteEntry[count];
		for (int i = 0; i < count; i++)
		{
			if (secondaryTable[i] == null)
				secondaryTable[i] = new PaletteEntry();
			secondaryTable[i].readRecord(reader);
		}
	}

	private static int encodeColor(int rgb)
	{
		int encoded = rgb;
		if (Config.state == 0)
			encoded = rgb != 0xff00ff ? rgbToPacked(rgb) : -1;
		return encoded;
	}

	// RGB to packed HSL: 6 bits hue, 3 bits saturation, 7 bits lightness
	private static int rgbToPacked(int rgb)
	{
		double red = (rgb >>> 16 & 255) / 256D;
		double green = (rgb >>> 8 & 255) / 256D;
		double blue = (rgb & 255) / 256D;
		double min = red;
		if (min > green)
			min = green;
		if (min > blue)
			min = blue;
		double max = red;
		if (green > max)
			max = green;
		if (blue > max)
			max = blue;
		double hue = 0.0D;
		double saturation = 0.0D;
		double lightness = (min + max) / 2D;
		if (max != min)
		{
			// The saturation formula depends on which half lightness falls in. The other half is
			// handled after the hue is computed.
			if (lightness < 0.5D)
				saturation = (max - min) / (min + max);
			if (max == red)
				hue = (green - blue) / (max - min);
			else if (max == green)
				hue = (blue - red) / (max - min) + 2D;
			else if (max == blue)
				hue = (red - green) / (max - min) + 4D;
			if (lightness >= 0.5D)
				saturation = (max - min) / (2D - min - max);
		}
		int hueByte = (int)((hue / 6D) * 256D);
		int saturationByte = (int)(saturation * 256D);
		int lightnessByte = (int)(lightness * 256D);
		if (saturationByte < 0)
			saturationByte = 0;
		else if (saturationByte > 255)
			saturationByte = 255;
		if (lightnessByte < 0)
			lightnessByte = 0;
		else if (lightnessByte > 255)
			lightnessByte = 255;
		// Lighter colors keep less saturation. For example, a lightnessByte of 230 shifts
		// saturation right by 3.
		if (lightnessByte > 242)
			saturationByte >>= 4;
		else if (lightnessByte > 217)
			saturationByte >>= 3;
		else if (lightnessByte > 192)
			saturationByte >>= 2;
		else if (lightnessByte > 179)
			saturationByte >>= 1;
		// Lightness takes the low 7 bits, saturation bits 7 to 9 and hue bits 10 to 15. For
		// example, 0xFF0000 gives lightness 127, saturation 255 and hue 0, so the result is 63 +
		// (7 << 7) = 959.
		return (lightnessByte >> 1) + ((saturationByte >> 5) << 7) + (((hueByte & 0xff) >> 2) << 10);
	}

	private void readRecord(BitReader bitreader)
	{
		int i = Config.state;
		// with Config.state set, each case falls through into the next one
		while (true)
		{
			// Each byte is an opcode followed by its payload. Opcode 0 ends the record.
			switch (bitreader.readByte())
			{
			case 0:
				return;

			case 1:
				colorWord = encodeColor(bitreader.readMedium());
				if (i == 0)
					continue;

			case 2:
				index = bitreader.readByte();
				if (i == 0 && index != 65535)
					continue;
				index = -1;
				if (i == 0)
					continue;

			case 3:
				index = bitreader.readShort();
				if (i == 0)
					continue;

			case 5:
				active = false;
				if (i == 0)
					continue;

			case 7:
				altColor = encodeColor(bitreader.readMedium());
				if (i == 0)
					continue;

			case 8:
				// Opcode 8 reads no payload and changes no field.
				if (i == 0)
					continue;

			case 9:
				// The stored value is four times the short that was read.
				stride = bitreader.readShort() << 2;
				if (i == 0)
					continue;

			case 10:
				visible = false;
				if (i == 0)
					continue;

			case 11:
				height = bitreader.readByte();
				if (i == 0)
					continue;

			case 12:
				wrapped = true;
				if (i == 0)
					continue;

			case 13:
				seed = bitreader.readMedium();
				if (i == 0)
					continue;

			case 14:
				// The stored value is four times the byte, so a byte of 16 gives 64.
				width = bitreader.readByte() << 2;
				if (i == 0)
					continue;

			case 16:
				limit = bitreader.readByte();
				continue;

			default:
				// Unknown opcodes read no payload, so the byte after one is taken as the next
				// opcode.
				continue;
			}
		}
	}

}
