/**
 * Item definitions, read from the entries "items.dat" (the definitions) and "items.idx" (a count,
 * then each definition's length) of an archive.
 * <p>
 * A definition is a list of opcodes ended by 0: 1 the model on the ground (u16); 2 the models worn
 * by gender g (g, count, u16 each); 3 the head models of gender g (likewise); 4 the overlay id
 * (u16); 5 stack models (count, then a u16 least amount and a u16 model each).
 */
final class Locs extends ListNode {

    static int count;

    private static final Cache cache = new Cache(64);
    private static BitReader reader;
    private static int[] offsets;

    int overlayId;
    private int modelId = -1;
    private final int[][] wornModels = new int[2][];
    private final int[][] headModels = new int[2][];
    private int[] stackAmounts;
    private int[] stackModels;

    static void load(Archive archive) {
        reader = new BitReader(archive.getEntry("items.dat"));
        BitReader index = new BitReader(archive.getEntry("items.idx"));
        count = index.readUnsignedShort();
        offsets = new int[count];
        for (int i = 0, offset = 0; i < count; i++) {
            offsets[i] = offset;
            offset += index.readUnsignedShort();
        }
    }

    static Locs lookup(int id) {
        Locs definition = (Locs) cache.get(id);
        if (definition == null) {
            definition = new Locs();
            reader.position = offsets[id];
            definition.decode(reader);
            cache.put(definition, id);
        }
        return definition;
    }

    private void decode(BitReader buffer) {
        while (true) {
            int opcode = buffer.readUnsignedByte();
            if (opcode == 0) {
                return;
            }
            if (opcode == 1) {
                modelId = buffer.readUnsignedShort();
            } else if (opcode == 2) {
                int gender = buffer.readUnsignedByte();
                wornModels[gender] = readModels(buffer);
            } else if (opcode == 3) {
                int gender = buffer.readUnsignedByte();
                headModels[gender] = readModels(buffer);
            } else if (opcode == 4) {
                overlayId = buffer.readUnsignedShort();
            } else if (opcode == 5) {
                int count = buffer.readUnsignedByte();
                stackAmounts = new int[count];
                stackModels = new int[count];
                for (int i = 0; i < count; i++) {
                    stackAmounts[i] = buffer.readUnsignedShort();
                    stackModels[i] = buffer.readUnsignedShort();
                }
            }
        }
    }

    static int[] readModels(BitReader buffer) {
        int[] models = new int[buffer.readUnsignedByte()];
        for (int i = 0; i < models.length; i++) {
            models[i] = buffer.readUnsignedShort();
        }
        return models;
    }

    // true when every given model is loaded
    static boolean loaded(int[] models) {
        if (models != null) {
            for (int model : models) {
                if (!Model.isLoaded(model)) {
                    return false;
                }
            }
        }
        return true;
    }

    // the given models merged into one, or null when there are none
    static Model merge(int[] models) {
        if (models == null || models.length == 0) {
            return null;
        }
        Model[] parts = new Model[models.length];
        for (int i = 0; i < models.length; i++) {
            parts[i] = Model.get(models[i]);
        }
        return new Model(parts, parts.length);
    }

    boolean isWornLoaded(int gender) {
        return loaded(wornModels[gender]);
    }

    Model wornModel(int gender) {
        return merge(wornModels[gender]);
    }

    boolean isHeadLoaded(int gender) {
        return loaded(headModels[gender]);
    }

    Model headModel(int gender) {
        return merge(headModels[gender]);
    }

    // the model on the ground of a stack of the given amount
    Model getModel(int amount) {
        int model = modelId;
        if (stackAmounts != null) {
            for (int i = 0; i < stackAmounts.length; i++) {
                if (amount >= stackAmounts[i]) {
                    model = stackModels[i];
                }
            }
        }
        return Model.get(model);
    }
}
