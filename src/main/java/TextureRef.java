/**
 * Body-part kits, read from the entry "kits.dat" of an archive: a count, then each kit as a list
 * of opcodes ended by 0: 1 the body models (count, u16 each), 2 the head models (likewise).
 */
final class TextureRef {

    static TextureRef[] entries;

    private int[] bodyModels;
    private int[] headModels;

    static void load(Archive archive) {
        BitReader reader = new BitReader(archive.getEntry("kits.dat"));
        entries = new TextureRef[reader.readUnsignedShort()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new TextureRef();
            entries[i].decode(reader);
        }
    }

    private void decode(BitReader reader) {
        while (true) {
            int opcode = reader.readUnsignedByte();
            if (opcode == 0) {
                return;
            }
            if (opcode == 1) {
                bodyModels = Locs.readModels(reader);
            } else if (opcode == 2) {
                headModels = Locs.readModels(reader);
            }
        }
    }

    boolean isBodyLoaded() {
        return Locs.loaded(bodyModels);
    }

    Model bodyModel() {
        return Locs.merge(bodyModels);
    }

    boolean isHeadLoaded() {
        return Locs.loaded(headModels);
    }

    Model headModel() {
        return Locs.merge(headModels);
    }
}
