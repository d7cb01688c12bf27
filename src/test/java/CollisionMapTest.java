/*
 * Checks CollisionMap's flag grid. Walls set bits on both tiles they separate, plus a copy of
 * those bits when blocking. Objects mark their turned footprint and may hang over the map edge. A
 * blocked tile is set and cleared on its own. The three reach tests, isWalkable, isFreeWalk and
 * isAreaUnblocked, open or shut according to the neighbours' flags. Each test builds a map or
 * writes flags directly near (SX, SY), then reads map.flags[x][y]; after each removal the checked
 * tiles must return to zero under 0xffffff.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CollisionMapTest {

    // Side bit k blocks the step (DX[k], DY[k]); its opposite is bit (k + 4) & 7.
    static final int[] DX = {-1, 0, 1, 1, 1, 0, -1, -1};
    static final int[] DY = {1, 1, 1, 0, -1, -1, -1, 0};
    static final int SX = 40;
    static final int SY = 60;

    // Ring index of a tile's side d: 0 is -x, 1 is +y, 2 is +x, 3 is -y.
    static int side(int d) {
        // d = 0 gives 7, 1 gives 1, 2 gives 3 and 3 gives 5, so every side is an odd (straight)
        // ring index, and side(d + 4) equals side(d).
        return (7 + 2 * d) & 7;
    }

    // Interior tiles have the bits under mask inside the w by l box at (x0, y0), none outside.
    static void assertInterior(CollisionMap map, int x0, int y0, int w, int l, int mask, int bits) {
        // Only tiles 1 to 102 on each axis are checked. The 0xffffff mask used after removals
        // leaves out the 0x1000000 bit that untouched tiles carry, as the check of flags[SY][SX]
        // in blockedTileIsMarkedAndClearedAlone shows.
        for (int x = 1; x < 103; x++) {
            for (int y = 1; y < 103; y++) {
                boolean in = x >= x0 && x < x0 + w && y >= y0 && y < y0 + l;
                assertEquals(in ? bits : 0, map.flags[x][y] & mask, x + "," + y);
            }
        }
    }

    @Test
    void wallBlocksBothSidesUntilRemoved() {
        CollisionMap map = new CollisionMap();
        // Type 0, direction 0 at (40, 60) sets side bit 7 (0x80) on its own tile and the opposite
        // bit 3 (0x08) on (39, 60), the step DX[7], DY[7]; with block false nothing besides
        // 0x1000000 is added.
        map.addWall(SY, 0, SX, 0, false);
        assertEquals(0x1000080, map.flags[SX][SY]);
        assertEquals(0x1000008, map.flags[SX - 1][SY]);
        map.removeWall(0, 0, false, SX, SY);
        assertInterior(map, 0, 0, 0, 0, 0xffffff, 0);
    }

    @Test
    void everyWallPairsItsBitsAndRemovalMirrorsIt() {
        for (int type = 0; type < 4; type++) {
            for (int dir = 0; dir < 4; dir++) {
                for (boolean block : new boolean[] {false, true}) {
                    String what = type + " " + dir + " " + block;
                    CollisionMap map = new CollisionMap();
                    map.addWall(SY, dir, SX, type, block);
                    // Types 0 and 2 own straight side bits, type 2 also the side for dir + 1. The
                    // other types own the diagonal bit 2 * dir, so type 1 or 3 with dir 1 owns bit
                    // 2.
                    int own = type == 0 ? 1 << side(dir)
                            : type == 2 ? 1 << side(dir) | 1 << side(dir + 1) : 1 << 2 * dir;
                    assertEquals(own, map.flags[SX][SY] & 0xff, what);
                    // Every set side bit anywhere must be mirrored on the tile it points at, and
                    // the total must be exactly twice the own bits, so the wall touches only its
                    // tile and the matching neighbours.
                    int count = 0;
                    for (int x = 1; x < 103; x++) {
                        for (int y = 1; y < 103; y++) {
                            int f = map.flags[x][y];
                            // With block set, bits 9 to 16 repeat the low byte on every tile;
                            // without it they stay zero.
                            assertEquals(block ? f & 0xff : 0, f >> 9 & 0xff, what);
                            for (int k = 0; k < 8; k++) {
                                if ((f & 1 << k) != 0) {
                                    count++;
                                    int back = map.flags[x + DX[k]][y + DY[k]];
                                    assertTrue((back & 1 << (k + 4 & 7)) != 0, what);
                                }
                            }
                        }
                    }
                    assertEquals(2 * Integer.bitCount(own), count, what);
                    map.removeWall(dir, type, block, SX, SY);
                    assertInterior(map, 0, 0, 0, 0, 0xffffff, 0);
                }
            }
        }
    }

    @Test
    void objectFootprintTurnsAndHangsOverEdge() {
        CollisionMap map = new CollisionMap();
        map.addObject(false, 2, 3, SX, SY, 0);
        // A 2 by 3 footprint at rotation 0 puts 0x100 on each of its six tiles, and with block
        // false the 0x20000 bit stays clear.
        assertInterior(map, SX, SY, 2, 3, 0x20100, 0x100);
        map.removeObject(0, 2, SX, SY, 3, false);
        assertInterior(map, 0, 0, 0, 0, 0xffffff, 0);
        // Rotations 1 and 3 swap the sizes to 3 by 2, and block true adds 0x20000. The same map
        // serves each pass because the removal before it empties the map.
        for (int rotation = 1; rotation < 4; rotation += 2) {
            map.addObject(true, 2, 3, SX, SY, rotation);
            assertInterior(map, SX, SY, 3, 2, 0x20100, 0x20100);
            map.removeObject(rotation, 2, SX, SY, 3, true);
            assertInterior(map, 0, 0, 0, 0, 0xffffff, 0);
        }
        // A footprint starting at x 102 or y -1 runs past the checked range; only the tiles inside
        // get 0x100, and the call does not throw.
        for (int[] at : new int[][] {{102, -1}, {-1, 102}}) {
            map = new CollisionMap();
            map.addObject(false, 3, 3, at[0], at[1], 0);
            assertInterior(map, at[0], at[1], 3, 3, 0x100, 0x100);
        }
    }

    @Test
    void blockedTileIsMarkedAndClearedAlone() {
        CollisionMap map = new CollisionMap();
        map.addObject(false, 1, 1, SX, SY, 0);
        // setBlocked takes y before x, so the bit lands on (40, 60) while the transposed tile (60,
        // 40) keeps only 0x1000000; 0x200000 is added to the object's 0x100.
        map.setBlocked(SY, SX);
        assertEquals(0x1200100, map.flags[SX][SY]);
        assertEquals(0x1000000, map.flags[SY][SX]);
        // clearBlocked removes only 0x200000 and leaves the object's bit.
        map.clearBlocked(SY, SX);
        assertEquals(0x100, map.flags[SX][SY] & 0xffffff);
    }

    // Neighbour k of the source is (DX[k], DY[k]); its facing bit blocks the step back.
    @Test
    void tileReachesWallFromOpenSides() {
        CollisionMap map = new CollisionMap();
        // A tile reaches its own position even for type 4, which no neighbour reaches.
        assertTrue(map.isWalkable(SX, SX, SY, 0, 4, SY));
        for (int type : new int[] {0, 2, 9, 4}) {
            for (int rot = 0; rot < 4; rot++) {
                for (int k = 0; k < 8; k++) {
                    int facing = 1 << (k + 4 & 7);
                    // A direct neighbour sits on a side that a type 0 or 2 wall owns, and it
                    // passes whatever flags it holds.
                    boolean direct = (type == 0 || type == 2)
                            && (k == side(rot) || type == 2 && k == side(rot + 1));
                    // Otherwise only straight neighbours count: all of them for types 9 and 2, and
                    // all but side(rot + 2) for type 0. For example, type 0 at rot 0 has direct k
                    // = 7 and excludes k = 3.
                    boolean checked = k % 2 == 1 && !direct
                            && (type == 9 || type == 2 || type == 0 && k != side(rot + 2));
                    for (int bits : new int[] {0, 0xff & ~facing, facing, 0x100, 0x200000}) {
                        map.flags[SX + DX[k]][SY + DY[k]] = bits;
                        // A checked neighbour fails when its flags are exactly the facing bit, or
                        // are 0x100 or 0x200000 unless the type is 9; other low bits, such as 0xff
                        // & ~facing, do not stop it.
                        boolean open = direct || checked && bits != facing && (bits < 0x100 || type == 9);
                        assertEquals(open, map.isWalkable(SX, SX + DX[k], SY + DY[k], rot, type, SY),
                                type + " " + rot + " " + k);
                    }
                }
            }
        }
    }

    @Test
    void tileReachesDecorationFromOpenSides() {
        CollisionMap map = new CollisionMap();
        // The same-tile check succeeds for type 5, which, like type 9, reaches no neighbour.
        assertTrue(map.isFreeWalk(SX, SY, SY, 5, 0, SX));
        for (int type = 5; type <= 9; type++) {
            for (int rot = 0; rot < 4; rot++) {
                // Type 7 uses the sides of type 6 turned by two more quarters.
                int turn = type == 7 ? rot + 2 : rot;
                for (int k = 0; k < 8; k++) {
                    int facing = 1 << (k + 4 & 7);
                    // Type 8 opens every straight neighbour, and types 6 and 7 open the two at
                    // side(turn + 2) and side(turn + 3). Only flags equal to the facing bit then
                    // refuse, so 0x200100 with the other low bits still passes.
                    boolean open = type == 8 && k % 2 == 1
                            || (type == 6 || type == 7) && (k == side(turn + 2) || k == side(turn + 3));
                    for (int bits : new int[] {0, 0x200100 | 0xff & ~facing, facing}) {
                        map.flags[SX + DX[k]][SY + DY[k]] = bits;
                        assertEquals(open && bits != facing, map.isFreeWalk(SX, SY, SY + DY[k], type,
                                rot, SX + DX[k]), type + " " + rot + " " + k);
                    }
                }
            }
        }
    }

    // The area spans x 40..41 and y 60..62 (width 2, length 3).
    static boolean reachesArea(CollisionMap map, int x, int y, int blockMask) {
        return map.isAreaUnblocked(SY, SX, x, 3, blockMask, 2, y);
    }

    @Test
    void tileReachesAreaFromEdgesNotCorners() {
        CollisionMap map = new CollisionMap();
        // Rows: a tile beside one side, its bit facing the area, that side's mask bit.
        int[][] beside = {{39, 61, 0x8, 8}, {42, 62, 0x80, 2}, {41, 59, 0x2, 4}, {40, 63, 0x20, 1}};
        // Each side tile passes while its side's mask bit is clear and fails once it is set; with
        // mask 0 it fails only when its flags are exactly the facing bit. For example, (39, 61)
        // lies at -x of the area and is refused by mask bit 8 or by flags 0x8.
        for (int[] t : beside) {
            assertTrue(reachesArea(map, t[0], t[1], 0xf & ~t[3]));
            assertFalse(reachesArea(map, t[0], t[1], t[3]));
            map.flags[t[0]][t[1]] = 0xff & ~t[2];
            assertTrue(reachesArea(map, t[0], t[1], 0));
            map.flags[t[0]][t[1]] = t[2];
            assertFalse(reachesArea(map, t[0], t[1], 0));
        }
        // A tile inside the area passes even with every flag bit and every mask bit set.
        map.flags[41][62] = 0xffffff;
        assertTrue(reachesArea(map, 41, 62, 0xf));
        // The diagonal corner (39, 59) and a tile two away, (38, 61), never reach the area.
        assertFalse(reachesArea(map, 39, 59, 0));
        assertFalse(reachesArea(map, 38, 61, 0));
    }
}
