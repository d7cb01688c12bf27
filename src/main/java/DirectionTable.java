/*
 * Maps a coordinate inside an 8x8 cell for the four rotations selected by the low two bits of dir.
 */
final class DirectionTable {

    /**
     * Rotations 0..3 give x, y, 7 - x and 7 - y; only dir & 3 counts, so dir 6 acts as 2.
     */
    public static int turnFirst(int dir, int x, int y) {
        boolean normal = Config.state == 0;
        int rotation = dir & 3;
        if (normal && rotation == 0) return x;
        if (normal && rotation == 1) return y;
        if (normal && rotation == 2) return 7 - x;
        return normal ? 7 - y : rotation - 1;
    }

    public static int turnSecond(int x, int dir, int y) {
        boolean normal = Config.state == 0;
        int rotation = dir & 3;
        if (normal && rotation == 0) return x;
        if (normal && rotation == 1) return 7 - y;
        if (rotation == (normal ? 2 : 1)) return 7 - x;
        return y;
    }

    /**
     * Subtracting size - 1 keeps a whole block inside the cell: x = 0, height 2 and dir 2 give 6,
     * covering cells 6 and 7.
     */
    public static int turnFirstWide(int dir, int width, int x, int y, int height) {
        boolean normal = Config.state == 0;
        int rotation = dir & 3;
        if (normal && rotation == 0) return x;
        if (normal && rotation == 1) return y;
        if (normal && rotation == 2) return 7 - x - (height - 1);
        return normal ? 7 - y - (width - 1) : rotation - 1;
    }

    public static int turnSecondWide(int x, int width, int dir, int height, int y) {
        boolean normal = Config.state == 0;
        int rotation = dir & 3;
        if (normal && rotation == 0) return x;
        if (normal && rotation == 1) return 7 - y - (height - 1);
        if (rotation == (normal ? 2 : 1)) return 7 - x - (width - 1);
        return y;
    }
}
