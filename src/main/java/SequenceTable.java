/**
 * Holds per-entry definitions that are decoded from an archive entry as an opcode stream and kept
 * in the shared static sprites array, indexed by slot. loadSprites or loadIndexedSprites must fill
 * that array before use. render then builds a base model from spriteKind, recolors and lights it
 * once, and keeps it in the shared cache keyed by slot. Each call returns a copy that may be
 * animated with frames from sprite, then scaled and rotated.
 */
final class SequenceTable {

	static SequenceTable[] sprites;
	static Cache cache;
	/**
	 * colors and shades are parallel arrays: index i holds a source color and the value it is
	 * replaced with. A zero in colors marks an unused pair, so at most six recolors apply.
	 */
	private final int[] colors = new int[6];
	private final int[] shades = new int[6];
	Tile sprite;
	int frameIndex;
	int scaleX;
	int scaleY;
	int rotation;
	int offsetX;
	int offsetY;
	private int spriteKind;
	private int slot;
	private static final String[] strings;

	/**
	 * frameIndex -1 means no animation frames, and 128 on both axes means unscaled, so render
	 * skips those steps unless an opcode sets other values.
	 */
	private SequenceTable() {
		this.frameIndex = -1;
		this.scaleX = 128;
		this.scaleY = 128;
	}

	static void loadSprites(Archive archive) {
		BitReader reader = new BitReader(archive.getEntry(strings[3]));
		int count = reader.readInt();
		System.out.println(strings[2] + count);
		// The array is created only once, with 3136 entries, so a later call refills existing
		// entries in place. A count above 3136 throws ArrayIndexOutOfBoundsException.
		if(sprites == null) {
			sprites = new SequenceTable[3136];
		}

		for(int index = 0; index < count; index++) {
			if(sprites[index] == null) {
				sprites[index] = new SequenceTable();
			}

			// slot is set before decoding because render uses it as the cache key.
			sprites[index].slot = index;
			sprites[index].readFields(reader, false);
		}

		// These hand-built entries overwrite whatever the loop stored at the same indices. They
		// index Tile.tiles directly, so Tile.tiles must already be loaded.
		sprites[3098] = new SequenceTable();
		sprites[3098].spriteKind = 69608;
		sprites[3098].frameIndex = 16706;
		sprites[3098].sprite = Tile.tiles[16706];
		sprites[3099] = new SequenceTable();
		sprites[3099].spriteKind = 69608;
		sprites[3099].frameIndex = 16706;
		sprites[3099].sprite = Tile.tiles[16706];
		// sourceColors[i] goes into colors[i] and targetColors[i] into shades[i], giving three
		// recolor pairs per entry.
		int[] sourceColors = new int[]{5559, 5665, 5784};
		int[] targetColors = new int[]{6697, 5660, 5908};
		for(int index = 0; index < sourceColors.length; index++) {
			sprites[3099].colors[index] = sourceColors[index];
			sprites[3099].shades[index] = targetColors[index];
		}

		sprites[3100] = new SequenceTable();
		sprites[3100].spriteKind = 69608;
		sprites[3100].frameIndex = 16706;
		sprites[3100].sprite = Tile.tiles[16706];
		sourceColors = new int[]{5559, 5665, 5784};
		targetColors = new int[]{2487, 3875, 3994};

		for(int index = 0; index < sourceColors.length; index++) {
			sprites[3100].colors[index] = sourceColors[index];
			sprites[3100].shades[index] = targetColors[index];
		}

		sprites[3101] = new SequenceTable();
		sprites[3101].spriteKind = 69608;
		sprites[3101].frameIndex = 16706;
		sprites[3101].sprite = Tile.tiles[16706];
		sourceColors = new int[]{5559, 5665, 5784};
		targetColors = new int[]{11701, 10772, 11148};

		for(int index = 0; index < sourceColors.length; index++) {
			sprites[3101].colors[index] = sourceColors[index];
			sprites[3101].shades[index] = targetColors[index];
		}

		sprites[3111] = new SequenceTable();
		sprites[3111].spriteKind = 69608;
		sprites[3111].frameIndex = 16706;
		sprites[3111].sprite = Tile.tiles[16706];
		sourceColors = new int[]{5665, 5784, 5559};
		targetColors = new int[]{6034, 5786, 5786};

		for(int index = 0; index < sourceColors.length; index++) {
			sprites[3111].colors[index] = sourceColors[index];
			sprites[3111].shades[index] = targetColors[index];
		}

		sprites[3135] = new SequenceTable();
		sprites[3135].spriteKind = 69604;
		sprites[3135].frameIndex = 16707;
		sprites[3135].sprite = Tile.tiles[16707];
		// Each hand-built entry gets its own index as slot, so it caches separately from the
		// others.
		for(int index : new int[]{3098, 3099, 3100, 3101, 3111, 3135}) {
			sprites[index].slot = index;
		}
	}

	static void loadIndexedSprites(Archive archive) {
		BitReader reader = new BitReader(archive.getEntry(strings[5]));
		int count = reader.readInt();
		System.out.println(strings[4] + count);
		// Every entry is decoded, which keeps the reader moving through the whole stream. Only the
		// listed indices are stored; the others are dropped.
		if(sprites == null) {
			sprites = new SequenceTable[count];
		}

		for(int index = 0; index < count; index++) {
			SequenceTable entry = new SequenceTable();
			entry.slot = index;
			entry.readFields(reader, true);
			if(index >= 1044 && index <= 1047) {
				sprites[index] = entry;
			}

			if(index == 1043) {
				sprites[index] = entry;
			}

			if(index == 1242) {
				sprites[index] = entry;
			}

			if(index == 1245) {
				sprites[index] = entry;
			}

			if(index == 1246) {
				sprites[index] = entry;
			}

			if(index == 1247) {
				sprites[index] = entry;
			}

			if(index == 1248) {
				sprites[index] = entry;
			}

			if(index == 1292) {
				sprites[index] = entry;
			}

			if(index == 1251) {
				sprites[index] = entry;
			}

			if(index == 1252) {
				sprites[index] = entry;
			}

			if(index == 1253) {
				sprites[index] = entry;
			}

			if(index == 719) {
				sprites[index] = entry;
			}

			if(index == 665) {
				sprites[index] = entry;
			}

			if(index == 1040) {
				sprites[index] = entry;
			}

			if(index == 1042) {
				sprites[index] = entry;
			}
		}
	}

	/**
	 * Reads opcode-tagged fields until opcode 0. wideOffsets picks readInt or readByte for opcodes
	 * 7 and 8: loadSprites passes false and loadIndexedSprites passes true.
	 */
	private void readFields(BitReader reader, boolean wideOffsets) {
		while(true) {
			int opcode = reader.readByte();
			if(opcode == 0) {
				return;
			}

			if(opcode == 1) {
				this.spriteKind = reader.readInt();
			} else if(opcode == 2) {
				this.frameIndex = reader.readInt();
				// sprite is resolved only when Tile.tiles exists and the index is in range.
				// Otherwise frameIndex is set but sprite stays null.
				if(Tile.tiles != null && this.frameIndex < Tile.tiles.length) {
					this.sprite = Tile.tiles[this.frameIndex];
				}
			} else if(opcode == 4) {
				this.scaleX = reader.readInt();
			} else if(opcode == 5) {
				this.scaleY = reader.readInt();
			} else if(opcode == 6) {
				this.rotation = reader.readInt();
			} else if(opcode == 7) {
				this.offsetX = wideOffsets?reader.readInt():reader.readByte();
			} else if(opcode == 8) {
				this.offsetY = wideOffsets?reader.readInt():reader.readByte();
			} else if(opcode == 40) {
				// Pairs are written from index 0. Since the arrays hold six, a count above six
				// throws.
				int recolorCount = reader.readByte();

				for(int index = 0; index < recolorCount; index++) {
					this.colors[index] = reader.readInt();
					this.shades[index] = reader.readInt();
				}
			} else if(opcode == 41) {
				// Opcode 41 and unknown opcodes only print a message and read no payload, so the
				// next byte is taken as an opcode.
				System.out.println(strings[1]);
			} else {
				System.out.println(strings[0] + opcode);
			}
		}
	}

	public Model render(int frame, int nextFrame, int cycle) {
		// On a cache miss the base model is recolored, prepared and lit, with offsetX added to 64
		// and offsetY to 850, then stored. This work therefore runs once per slot while the entry
		// stays cached.
		Model model = (Model) cache.get(this.slot);
		if(model == null) {
			model = Model.get(this.spriteKind);
			if(model == null) {
				return null;
			}

			for(int index = 0; index < 6; index++) {
				if(this.colors[index] != 0) {
					model.recolor(this.colors[index], this.shades[index]);
				}
			}

			model.prepare();
			model.light(64 + this.offsetX, 850 + this.offsetY, -30, -50, -30, true, true, true);
			cache.put(model, this.slot);
		}

		Model result;
		// If either frameIndex or frame is -1, a plain copy is returned with no animation.
		if(this.frameIndex == -1 || frame == -1) {
			result = model.copy(Model.shared, true);
		} else {
			// frame and nextFrame index sprite's arrays, so sprite must be non-null and both
			// indices must be in range.
			int flag = this.sprite.flags[frame];
			int key = this.sprite.modelIds[frame];
			int nextKey = nextFrame == -1 ? -1 : this.sprite.modelIds[nextFrame];
			// The copy flag is true only if every frame used is non-empty. For example, a
			// non-empty key with an empty nextKey passes false.
			if(nextKey == -1) {
				result = model.copy(Model.shared, !Tile.isEmptyFrame(key));
			} else {
				result = model.copy(Model.shared, !Tile.isEmptyFrame(key) & !Tile.isEmptyFrame(nextKey));
			}

			// The tween position is passed as cycle - 1.
			result.animate(key, nextKey, cycle - 1, flag, null, false);
		}

		if(this.scaleX != 128 || this.scaleY != 128) {
			// scaleX serves as both the first and third scale arguments.
			result.scale(this.scaleX, this.scaleY, this.scaleX);
		}

		// Only exactly 90, 180 or 270 rotates; any other nonzero value leaves the model as is.
		if(this.rotation != 0) {
			if(this.rotation == 90) {
				result.rotate90();
			}

			if(this.rotation == 180) {
				result.rotate180();
			}

			if(this.rotation == 270) {
				result.rotate270();
			}
		}

		return result;
	}

	static {
		// string table, each entry XOR-decoded with a repeating five-value key
		String[] encoded = {"", "", "", "", "", ""};
		int[] key = {5, 68, 123, 103, 51};
		String[] decoded = new String[6];
		for(int entry = 0; entry < encoded.length; entry++) {
			char[] chars = encoded[entry].toCharArray();
			for(int position = 0; position < chars.length; position++) {
				chars[position] = (char)(chars[position] ^ key[position % 5]);
			}

			decoded[entry] = new String(chars).intern();
		}

		strings = decoded;
		// The cache is created here, so it exists before any render call.
		cache = new Cache(30);
	}
}
