/**
 * Static lookup data: 25 flags, a 25-row table of three columns preset to -1, and parallel keys
 * and values arrays searched one by one by the three finders. Each finder returns 0 when nothing
 * matches, so a miss looks the same as a stored 0.
 */
final class Lookup {

    /**
     * 25 entries, the same count as table's rows; positions 19 and 21 through 24 are false.
     */
    public static final boolean[] enabled = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, false, false, false, false };
    public static String label;
    public static int lastIndex;
    public static final int[][] table;
    public static final int[] keys = new int[] {};
    public static final int[] values = new int[] {};

    static {
        label = decode("");
        // Starts below any valid array index.
        lastIndex = -1;
        table = new int[25][3];
        for (int i = 0; i < table.length; i++) {
            // Every cell gets -1 instead of Java's default 0.
            table[i][0] = -1;
            table[i][1] = -1;
            table[i][2] = -1;
        }
    }

    // strings are stored XOR-masked with a five-step key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns the matching key itself, not its position, so a hit gives back index unchanged; with
     * keys empty as declared the loop never runs and the result is 0.
     */
    public static int findKey(int index) {
        for (int i = 0; i < keys.length; i++)
            if (keys[i] == index)
                return keys[i];
        return 0;
    }

    public static int valueForKey(int key) {
        for (int ordinal = 0; ordinal < keys.length; ++ordinal)
            if (keys[ordinal] == key)
                return values[ordinal];
        return 0;
    }

    /**
     * The position matched in Game.names indexes values, so values must be at least as long as
     * Game.names or a late match throws ArrayIndexOutOfBoundsException; a null name throws
     * NullPointerException, and trimming applies to the argument only, not to the stored names.
     */
    public static int codeForName(String name) {
        name = name.toLowerCase().trim();
        for (int ordinal = 0; ordinal < Game.names.length; ++ordinal) {
            if (Game.names[ordinal].equalsIgnoreCase(name)) {
                return values[ordinal];
            }
        }

        return 0;
    }

}
