/*
 * Checks DirectionTable's turns of points and blocks. The expected values move (x, y) to (y, 7 -
 * x) each quarter, so dir 1 takes (1, 2) to (2, 6) and dir 2 takes it to (6, 5); only dir & 3
 * matters.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DirectionTableTest {

    // A point (x, y) turns to (turnFirst(dir, x, y), turnSecond(y, dir, x)).
    @Test
    void pointTurnsQuarterByQuarter() {
        int[][] turned = {{1, 2}, {2, 6}, {6, 5}, {5, 1}};
        for (int dir = 0; dir < 8; dir++) {
            assertEquals(turned[dir & 3][0], DirectionTable.turnFirst(dir, 1, 2), "dir " + dir);
            assertEquals(turned[dir & 3][1], DirectionTable.turnSecond(2, dir, 1), "dir " + dir);
        }
    }

    // A block 2 by 3 at (1, 2); the wide turns take the y size as width, the x size as height.
    @Test
    void blockTurnsAndCoversItsTurnedCells() {
        // The block covers x 1..2, y 2..4; under dir 1 it turns to x 2..4, y 5..6, so its low
        // corner is (2, 5), with width 3 and length 2.
        int[][] corner = {{1, 2}, {2, 5}, {5, 3}, {3, 1}};
        for (int dir = 0; dir < 4; dir++) {
            int x0 = DirectionTable.turnFirstWide(dir, 3, 1, 2, 2);
            int y0 = DirectionTable.turnSecondWide(2, 3, dir, 2, 1);
            assertEquals(corner[dir][0], x0, "dir " + dir);
            assertEquals(corner[dir][1], y0, "dir " + dir);
            int w = dir % 2 == 0 ? 2 : 3;
            int l = 5 - w;
            for (int x = 1; x < 3; x++) {
                for (int y = 2; y < 5; y++) {
                    int tx = DirectionTable.turnFirst(dir, x, y);
                    int ty = DirectionTable.turnSecond(y, dir, x);
                    // Each of the six cells, turned on its own, must land inside the turned
                    // block's box.
                    assertTrue(tx >= x0 && tx < x0 + w && ty >= y0 && ty < y0 + l,
                            dir + ": " + x + "," + y);
                }
            }
        }
    }

    @Test
    void pointTurnsAgreeWithWideTurnsOfSizeOne() {
        // With size 1 on both axes, the wide turns must match the point turns for every dir 0..7
        // and every coordinate 0..7.
        for (int dir = 0; dir < 8; dir++) {
            for (int a = 0; a < 8; a++) {
                for (int b = 0; b < 8; b++) {
                    assertEquals(DirectionTable.turnFirstWide(dir, 1, a, b, 1),
                            DirectionTable.turnFirst(dir, a, b));
                    assertEquals(DirectionTable.turnSecondWide(a, 1, dir, 1, b),
                            DirectionTable.turnSecond(a, dir, b));
                }
            }
        }
    }
}
