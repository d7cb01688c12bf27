final class WidgetDefinition {

	int varId;
	int lowBit;
	int highBit;

	static WidgetDefinition[] entries;

	private static final String[] messages = {
			"",
			"".intern() };

	static void loadEntries(Archive archive) {
		BitReader reader = new BitReader(archive.getEntry(messages[0]));
		int count = reader.readUnsignedShort();
		if (entries == null) {
			entries = new WidgetDefinition[count];
		}
		for (int i = 0; i < count; i++) {
			if (entries[i] == null) {
				entries[i] = new WidgetDefinition();
			}
			entries[i].readEntry(reader);
		}
		if (reader.position != reader.buffer.length) {
			System.out.println(messages[1]);
		}
		for (int i = 643; i <= 656; i++) {
			entries[i].varId = 286;
			entries[i].lowBit = 14 + (i - 643);
			entries[i].highBit = 14 + (i - 643);
		}
	}

	/**
	 * Reads an entry from the specified bit reader.
	 *
	 * @param buffer
	 *            The buffer that the widget definition's data will be read from.
	 */
	private void readEntry(BitReader buffer) {
		this.varId = buffer.readUnsignedShort();
		this.lowBit = buffer.readInt();
		this.highBit = buffer.readInt();
	}

}
