/**
 * Holds the attributes of one tile type and loads all of them from one archive entry. That entry
 * is stored by column, not by record. It holds a count, then one presence flag per id, then one
 * column per field with a value only for each present id. The loops must run in the same order as
 * the columns in the stream.
 */
final class TileDefinition {

	boolean walkable;
	private boolean hidden;
	boolean blocking;
	byte height;
	byte offsetX;
	byte offsetY;
	byte shade;
	short color;
	byte overlay;
	byte rotation;
	boolean shadow;
	boolean locked;
	byte priority;
	boolean mirrored;
	boolean animated;
	boolean cached;
	int groupId;
	int subId;
	int extra;
	
	/**
	 * Indexed by id and replaced on each load; a slot stays null when its presence flag was not 1.
	 */
	static TileDefinition[] definitions;
	
	private static final String resourceName = "".intern();

	/**
	 * Loads the definitions; each field is stored as a separate column for
	 * every present definition.
	 */
	static void loadDefinitions(Archive archive) {
		BitReader reader = new BitReader(archive.getEntry(resourceName));
		// Read as an unsigned short, so the count is 0 to 65535; with zero the array is empty and
		// every loop below does nothing.
		int count = reader.readUnsignedShort();
		definitions = new TileDefinition[count];
		for (int i = 0; i != count; i++) {
			// Only a flag of exactly 1 creates a definition; any other value leaves the slot null,
			// and later columns hold no value for it.
			if (reader.readInt() == 1) {
				definitions[i] = new TileDefinition();
			}
		}
		// Each column skips absent ids. With a count of 3 and only ids 0 and 2 present, this loop
		// reads two ints. Moving a loop would shift every later column onto the wrong field.
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				// Flag columns take a full int each and give true only for 1.
				definitions[i].walkable = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].hidden = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].blocking = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].height = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].offsetX = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].offsetY = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].shade = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				// The narrowing cast makes values above 32767 negative, so 40000 is stored as
				// -25536.
				definitions[i].color = (short) reader.readUnsignedShort();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].overlay = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].rotation = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].shadow = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].locked = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].priority = reader.readByte();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].mirrored = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].animated = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].cached = reader.readInt() == 1;
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].groupId = reader.readInt();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].subId = reader.readVarInt();
			}
		}
		for (int i = 0; i != count; i++) {
			if (definitions[i] != null) {
				definitions[i].extra = reader.readInt();
			}
		}
	}
}
