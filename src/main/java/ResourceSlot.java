/**
 * Caches one slot per resource id in static arrays: init must run first to allocate the arrays and
 * set the loader, get serves cached entries or sends a request to the loader, and decode fills an
 * entry from the loaded bytes. Decode picks one of several subclasses from a type byte in the data
 * header. A nonzero Config.servicesOn changes the bounds checks in get, narrows decode to a single
 * type, and shortens toString.
 */
class ResourceSlot {
    final int width, height;
    /**
     * Starts true in the constructor; toString picks one of two table strings from this flag and
     * another pair from hidden.
     */
    boolean visible;
    boolean hidden;
    int scrolledAt;

    ResourceSlot(int width, int height) {
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    public int findIndex(int streamType) {
        return -1;
    }

    private static final String[] strings;
    /**
     * With the flag clear, ids outside the array give null, and a loaded id gives its entry, which
     * is still null if decode found no known type; any other id sends a kind-4 request to the
     * loader and returns null, so callers must ask again after decode runs. With the flag set the
     * bounds checks are skipped and id 0 always sends a request.
     */
    static ResourceSlot get(int resourceId) {
        if (Config.servicesOn == 0 && resourceId < 0) {
            return null;
        } else if (Config.servicesOn == 0 && resourceId >= entries.length) {
            return null;
        } else if (Config.servicesOn == 0 ? loaded[resourceId] : resourceId != 0) {
            return entries[resourceId];
        } else {
            loader.request(4, resourceId);
            return null;
        }
    }

    /**
     * Get and decode index these arrays, so this must run before them; calling it again drops
     * every cached slot and loaded mark, and Screen.init receives the same size.
     */
    static void init(int size, ResourceLoader loader) {
        entries = new ResourceSlot[size];
        loaded = new boolean[size];
        Screen.init(size);
        ResourceSlot.loader = loader;
    }

    static void decode(int resourceId, byte[] data) {
        // The id is marked loaded even when data is null or too short, so get then returns null
        // for it without sending another request.
        loaded[resourceId] = true;
        if (data != null || Config.servicesOn != 0) {
            // header: one type byte followed by two values
            if (data != null && data.length >= 5) {
                // Data shorter than five bytes leaves the entry unset while it still counts as
                // loaded.
                BitReader reader = new BitReader(data);
                int type = reader.readByte();
                int width = reader.readShort();
                int height = reader.readShort();
                if (Config.servicesOn != 0) {
                    // with the flag set only type 1 is decoded, as a type-3 slot
                    if (type == 1) {
                        entries[resourceId] = new AltByteSurface(width, height, reader);
                    }
                } else if (type == 0) {
                    entries[resourceId] = new ByteSurface(width, height, reader, false);
                } else if (type == 1) {
                    entries[resourceId] = new TypeAWrapper(width, height, reader);
                } else if (type == 2) {
                    entries[resourceId] = new TypeBWrapper(width, height, reader);
                } else if (type == 3) {
                    entries[resourceId] = new AltByteSurface(width, height, reader);
                }
            }
        }
    }

    @Override
    public String toString() {
        // With the flag set both flag strings are left out and the text ends in two tabs.
        if (Config.servicesOn != 0) {
            return width + strings[1] + height + "\t" + "\t";
        }
        // For a 32 by 16 slot this gives 32, table string 1, 16, a tab, string 4 or 2 chosen by
        // visible, a tab, then string 0 or 3 chosen by hidden.
        return width + strings[1] + height + "\t" + (visible ? strings[4] : strings[2]) + "\t" + (hidden ? strings[0] : strings[3]);
    }

    private static ResourceSlot[] entries;
    private static boolean[] loaded;
    private static ResourceLoader loader;

    // string table, decoded once at class load
    static {
        String[] encoded = {"", "", "", "", ""};
        strings = new String[encoded.length];
        // Each entry passes through unscramble exactly once, here, when the class loads.
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = unscramble(encoded[i]);
        }
    }

    /**
     * Each character is XORed with a key that repeats every five positions, so index 7 uses the
     * third key because 7 % 5 is 2; XOR undoes itself, so applying the same keys twice gives back
     * the input.
     */
    private static String unscramble(String s) {
        char[] characters = s.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 121;
                    break;
            }
            characters[i] = (char) (characters[i] ^ key);
        }
        // Interning lets equal results share one instance.
        return new String(characters).intern();
    }
}
