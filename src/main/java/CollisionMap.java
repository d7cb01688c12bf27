/**
 * Keeps a 104 by 104 grid of per-tile bit flags that record walls, objects and blocked tiles, and
 * answers reachability questions from those flags. The add and remove methods translate absolute
 * coordinates into the grid by subtracting baseX and baseY, then OR bits in through addFlags or
 * mask them out through removeFlags. A wall sets one bit on its own tile and the matching bit on
 * the neighbor it faces, so checks can read either tile. The three query methods read only the
 * destination tile's flags, and they see any wall or object placed earlier. The grid is public and
 * shared, so callers may also read it directly.
 */
final class CollisionMap {

    /**
     * Subtracted from every incoming x before indexing flags; the constructor sets it to 0, so
     * absolute and local x are the same here.
     */
    private final int baseX;

    private final int baseY;

    /**
     * Grid width and valid-index bound for flags; addObject, removeObject and markBorders use it
     * to stay inside the array.
     */
    private final int sizeX;

    private final int sizeY;

    /**
     * Indexed flags[x][y] with local coordinates; every method reads or writes this one array.
     */
    public final int[][] flags;

    /**
     * Builds an empty grid and marks its edges straight away, so no tile starts at zero.
     */
    public CollisionMap() {
        baseX = 0;
        baseY = 0;
        sizeX = 104;
        sizeY = 104;
        flags = new int[sizeX][sizeY];
        markBorders();
    }

	/**
	 * Edge tiles get 0xffffff, all 24 low bits set, so every bit the wall and object methods use
	 * is already on there. Every interior tile gets only bit 0x1000000. Calling this again wipes
	 * all walls and objects placed since.
	 */
	public void markBorders() {
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                if (x == 0 || y == 0
                        || x == sizeX - 1 || y == sizeY - 1) {
                    flags[x][y] = 0xffffff;
                } else {
                    flags[x][y] = 0x1000000;
                }
            }
        }
    }

    /**
     * The parameter order is y, dir, x: passing x first silently places the wall elsewhere. The
     * neighbor indexes (x-1, y+1 and so on) are not range-checked, so a wall on the outermost row
     * or column throws ArrayIndexOutOfBoundsException.
     */
    public void addWall(int y, int dir, int x, int type, boolean block) {
        x -= baseX;
        y -= baseY;
        // Straight walls: each dir sets a bit on (x,y) and its mirror on the neighbor. For
        // example, dir 0 puts 128 on (x,y) and 8 on (x-1,y), so bit 128 means a wall toward x-1
        // and bit 8 means a wall toward x+1. Likewise, bit 2 faces y+1 and bit 32 faces y-1.
        if (type == 0) {
			if (dir == 0) {
                addFlags(x, y, 128);
                addFlags(x - 1, y, 8);
            }
            if (dir == 1) {
                addFlags(x, y, 2);
                addFlags(x, y + 1, 32);
            }
            if (dir == 2) {
                addFlags(x, y, 8);
                addFlags(x + 1, y, 128);
            }
            if (dir == 3) {
                addFlags(x, y, 32);
                addFlags(x, y - 1, 2);
            }
        }
		
        // Diagonal walls pair a corner bit with the opposite corner of the diagonal neighbor. For
        // example, dir 1 puts 4 on (x,y) and 64 on (x+1,y+1).
        if (type == 1 || type == 3) {
			if (dir == 0) {
                addFlags(x, y, 1);
                addFlags(x - 1, y + 1, 16);
            }
            if (dir == 1) {
                addFlags(x, y, 4);
                addFlags(x + 1, y + 1, 64);
            }
            if (dir == 2) {
                addFlags(x, y, 16);
                addFlags(x + 1, y - 1, 1);
            }
            if (dir == 3) {
                addFlags(x, y, 64);
                addFlags(x - 1, y - 1, 4);
            }
        }
		
        // Corner walls join two straight sides on (x,y) and mirror each on its own neighbor. For
        // example, dir 0 sets 130 = 128 + 2, the x-1 and y+1 sides, and then 8 on (x-1,y) and 32
        // on (x,y+1).
        if (type == 2) {
            if (dir == 0) {
                addFlags(x, y, 130);
                addFlags(x - 1, y, 8);
                addFlags(x, y + 1, 32);
            }
            if (dir == 1) {
                addFlags(x, y, 10);
                addFlags(x, y + 1, 32);
                addFlags(x + 1, y, 128);
            }
            if (dir == 2) {
                addFlags(x, y, 40);
                addFlags(x + 1, y, 128);
                addFlags(x, y - 1, 2);
            }
            if (dir == 3) {
                addFlags(x, y, 160);
                addFlags(x, y - 1, 2);
                addFlags(x - 1, y, 8);
            }
        }
        // The block variant adds a second, parallel set of bits with the same layout. For example,
        // 66560 = 65536 + 1024 is the block copy of 130 for a dir 0 corner.
        if (block) {
            if (type == 0) {
                if (dir == 0) {
                    addFlags(x, y, 65536);
                    addFlags(x - 1, y, 4096);
                }
                if (dir == 1) {
                    addFlags(x, y, 1024);
                    addFlags(x, y + 1, 16384);
                }
                if (dir == 2) {
                    addFlags(x, y, 4096);
                    addFlags(x + 1, y, 65536);
                }
                if (dir == 3) {
                    addFlags(x, y, 16384);
                    addFlags(x, y - 1, 1024);
                }
            }
            if (type == 1 || type == 3) {
                if (dir == 0) {
                    addFlags(x, y, 512);
                    addFlags(x - 1, y + 1, 8192);
                }
                if (dir == 1) {
                    addFlags(x, y, 2048);
                    addFlags(x + 1, y + 1, 32768);
                }
                if (dir == 2) {
                    addFlags(x, y, 8192);
                    addFlags(x + 1, y - 1, 512);
                }
                if (dir == 3) {
                    addFlags(x, y, 32768);
                    addFlags(x - 1, y - 1, 2048);
                }
            }
            if (type == 2) {
                if (dir == 0) {
                    addFlags(x, y, 66560);
                    addFlags(x - 1, y, 4096);
                    addFlags(x, y + 1, 16384);
                }
                if (dir == 1) {
                    addFlags(x, y, 5120);
                    addFlags(x, y + 1, 16384);
                    addFlags(x + 1, y, 65536);
                }
                if (dir == 2) {
                    addFlags(x, y, 20480);
                    addFlags(x + 1, y, 65536);
                    addFlags(x, y - 1, 1024);
                }
                if (dir == 3) {
                    addFlags(x, y, 81920);
                    addFlags(x, y - 1, 1024);
                    addFlags(x - 1, y, 4096);
                }
            }
        }
    }

    /**
     * Flags every tile of the footprint with 256, or 256 + 131072 = 131328 when block is true.
     * Unlike addWall, tiles outside the grid are skipped rather than throwing.
     */
    public void addObject(boolean block, int width, int length, int x, int y, int rotation) {
        int flag = 256;
        if (block) {
            flag += 131072;
        }
        x -= baseX;
        y -= baseY;

        // a quarter-turned object swaps its footprint
        if (rotation == 1 || rotation == 3) {
            int t = width;
            width = length;
            length = t;
        }
        // The footprint runs from (x,y) toward higher indexes. For example, width 2 and length 3
        // with rotation 1 cover 3 columns and 2 rows after the swap.
        for (int xx = x; xx < x + width; xx++) {
            for (int yy = y; yy < y + length; yy++) {
                if (xx < 0 || yy < 0 || xx >= sizeX || yy >= sizeY) {
                    continue;
                }
                addFlags(xx, yy, flag);
            }
        }
    }

	/**
	 * Takes y before x and sets bit 0x200000 with no bounds check. isWalkable's masks include this
	 * bit, so the tile then refuses those reach checks.
	 */
	public void setBlocked(int y, int x) {
        x -= baseX;
        y -= baseY;
        flags[x][y] |= 0x200000;
    }

    /**
     * Unchecked OR into the grid: bits accumulate, and adding the same wall twice changes nothing.
     */
    private void addFlags(int x, int y, int flag) {
        flags[x][y] |= flag;
    }

    /**
     * Clears the exact bits addWall sets for the same dir, type and block. Bits are not counted,
     * so removing one wall also clears a bit that an overlapping wall on the same tile had set.
     */
    public void removeWall(int dir, int type, boolean block, int x, int y) {
        x -= baseX;
        y -= baseY;
        if (type == 0) {
            if (dir == 0) {
                removeFlags(128, x, y);
                removeFlags(8, x - 1, y);
            }
            if (dir == 1) {
                removeFlags(2, x, y);
                removeFlags(32, x, y + 1);
            }
            if (dir == 2) {
                removeFlags(8, x, y);
                removeFlags(128, x + 1, y);
            }
            if (dir == 3) {
                removeFlags(32, x, y);
                removeFlags(2, x, y - 1);
            }
        }
        if (type == 1 || type == 3) {
			if (dir == 0) {
                removeFlags(1, x, y);
                removeFlags(16, x - 1, y + 1);
            }
            if (dir == 1) {
                removeFlags(4, x, y);
                removeFlags(64, x + 1, y + 1);
            }
            if (dir == 2) {
                removeFlags(16, x, y);
                removeFlags(1, x + 1, y - 1);
            }
			
            if (dir == 3) {
                removeFlags(64, x, y);
                removeFlags(4, x - 1, y - 1);
            }
        }
        if (type == 2) {
            if (dir == 0) {
                removeFlags(130, x, y);
                removeFlags(8, x - 1, y);
                removeFlags(32, x, y + 1);
            }
            if (dir == 1) {
                removeFlags(10, x, y);
                removeFlags(32, x, y + 1);
                removeFlags(128, x + 1, y);
            }
            if (dir == 2) {
                removeFlags(40, x, y);
                removeFlags(128, x + 1, y);
                removeFlags(2, x, y - 1);
            }
            if (dir == 3) {
                removeFlags(160, x, y);
                removeFlags(2, x, y - 1);
                removeFlags(8, x - 1, y);
            }
        }
        if (block) {
			if (type == 0) {
                if (dir == 0) {
                    removeFlags(65536, x, y);
                    removeFlags(4096, x - 1, y);
                }
                if (dir == 1) {
                    removeFlags(1024, x, y);
                    removeFlags(16384, x, y + 1);
                }
                if (dir == 2) {
                    removeFlags(4096, x, y);
                    removeFlags(65536, x + 1, y);
                }
                if (dir == 3) {
                    removeFlags(16384, x, y);
                    removeFlags(1024, x, y - 1);
                }
            }
            if (type == 1 || type == 3) {
                if (dir == 0) {
                    removeFlags(512, x, y);
                    removeFlags(8192, x - 1, y + 1);
                }
                if (dir == 1) {
                    removeFlags(2048, x, y);
                    removeFlags(32768, x + 1, y + 1);
                }
                if (dir == 2) {
                    removeFlags(8192, x, y);
                    removeFlags(512, x + 1, y - 1);
                }
                if (dir == 3) {
                    removeFlags(32768, x, y);
                    removeFlags(2048, x - 1, y - 1);
                }
            }
            if (type == 2) {
                if (dir == 0) {
                    removeFlags(66560, x, y);
                    removeFlags(4096, x - 1, y);
                    removeFlags(16384, x, y + 1);
                }
                if (dir == 1) {
                    removeFlags(5120, x, y);
                    removeFlags(16384, x, y + 1);
                    removeFlags(65536, x + 1, y);
                }
                if (dir == 2) {
                    removeFlags(20480, x, y);
                    removeFlags(65536, x + 1, y);
                    removeFlags(1024, x, y - 1);
                }
                if (dir == 3) {
                    removeFlags(81920, x, y);
                    removeFlags(1024, x, y - 1);
                    removeFlags(4096, x - 1, y);
                }
            }
        }
    }

    /**
     * Same footprint rules as addObject, including the rotation swap, but with a different
     * parameter order: rotation, width, x, y, length, block.
     */
    public void removeObject(int rotation, int width, int x, int y, int length, boolean block) {
        int flag = 256;
        if (block) {
            flag += 131072;
        }
        x -= baseX;
        y -= baseY;

        // a quarter-turned object swaps its footprint
        if (rotation == 1 || rotation == 3) {
            int t = width;
            width = length;
            length = t;
        }
        for (int xx = x; xx < x + width; xx++) {
            for (int yy = y; yy < y + length; yy++) {
                if (xx < 0 || yy < 0 || xx >= sizeX || yy >= sizeY) {
                    continue;
                }
                removeFlags(flag, xx, yy);
            }
        }
    }

    /**
     * The mask is 0xffffff minus flag. For example, flag 128 gives 0xffff7f, which clears bit 128,
     * keeps the other low 24 bits and also drops bit 0x1000000 that markBorders set on interior
     * tiles.
     */
    private void removeFlags(int flag, int x, int y) {
        flags[x][y] &= 0xffffff - flag;
    }

    /**
     * Takes y before x; 0xdfffff is 0xffffff with 0x200000 removed, so this undoes setBlocked and,
     * like removeFlags, also drops bit 0x1000000.
     */
    public void clearBlocked(int y, int x) {
        x -= baseX;
        y -= baseY;
        flags[x][y] &= 0xdfffff;
    }

    /**
     * Checks whether the tile (destX, destY) reaches the wall of the given type and rotation
     * at (srcX, srcY).
     */
    public boolean isWalkable(int srcX, int destX, int destY, int rotation, int type, int srcY) {
        // Standing on the wall's own tile always counts as reaching it; this is checked on raw
        // coordinates because the base offset would not change equality.
        if (srcX == destX && destY == srcY) {
            return true;
        }
        destX -= baseX;
        destY -= baseY;
        srcX -= baseX;
        srcY -= baseY;
        // Straight wall: the neighbor given by the rotation is accepted with no flag check. The
        // two neighbors across the other axis are accepted only if their own wall bit toward the
        // source tile, together with the other mask bits, is clear.
        if (type == 0) {
            if (rotation == 0) {
                if (destX == srcX - 1 && destY == srcY) {
                    return true;
                }
                // Mask 0x1280120 includes bit 0x20, the wall toward y-1, which is the source tile
                // here, along with the object bit 0x100 and the setBlocked bit 0x200000.
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x1280120) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x1280102) == 0) {
                    return true;
                }
            }
            if (rotation == 1) {
                if (destX == srcX && destY == srcY + 1) {
                    return true;
                }
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x1280108) == 0) {
                    return true;
                }
                if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x1280180) == 0) {
                    return true;
                }
            }
            if (rotation == 2) {
                if (destX == srcX + 1 && destY == srcY) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x1280120) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x1280102) == 0) {
                    return true;
                }
            }
            if (rotation == 3) {
                if (destX == srcX && destY == srcY - 1) {
                    return true;
                }
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x1280108) == 0) {
                    return true;
                }
				if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x1280180) == 0) {
                    return true;
                }
            }
        }
        // Corner wall: two neighbors pass freely and the other two need their facing bit clear.
        // For example, rotation 0 frees x-1 and y+1 and tests 0x180 on x+1 and 0x102 on y-1.
        if (type == 2) {
            if (rotation == 0) {
                if (destX == srcX - 1 && destY == srcY) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1) {
                    return true;
                }
                if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x1280180) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x1280102) == 0) {
                    return true;
                }
            }
            if (rotation == 1) {
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x1280108) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1) {
                    return true;
                }
                if (destX == srcX + 1 && destY == srcY) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x1280102) == 0) {
                    return true;
                }
            }
            if (rotation == 2) {
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x1280108) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x1280120) == 0) {
                    return true;
                }
                if (destX == srcX + 1 && destY == srcY) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1) {
                    return true;
                }
            }
            if (rotation == 3) {
                if (destX == srcX - 1 && destY == srcY) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x1280120) == 0) {
                    return true;
                }
                if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x1280180) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1) {
                    return true;
                }
            }
        }
        // Type 9 checks all four orthogonal neighbors, testing only the single wall bit that faces
        // the source tile.
        if (type == 9) {
            if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x20) == 0) {
                return true;
            }
            if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x2) == 0) {
                return true;
            }
            if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x8) == 0) {
                return true;
            }
            if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x80) == 0) {
                return true;
            }
        }
        // Any other type, or a destination that is not a direct orthogonal neighbor, fails.
        return false;
    }


    /**
     * Checks whether the tile (destX, destY) reaches the wall decoration of the given type and
     * rotation at (srcX, srcY).
     */
    public boolean isFreeWalk(int srcX, int srcY, int destY, int type, int rotation, int destX) {

        // Same early acceptance as isWalkable: the decoration's own tile is always reached.
        if (destX == srcX && destY == srcY) {
            return true;
        }
        destX -= baseX;
        destY -= baseY;
        srcX -= baseX;
        srcY -= baseY;

        // Type 7 is handled as type 6 turned half way round. For example, rotation 3 becomes (3 +
        // 2) & 3 = 1. After that, each rotation admits two neighbors whose facing wall bit is
        // clear.
        if (type == 6 || type == 7) {
            if (type == 7) {
                rotation = (rotation + 2) & 3;
            }
            if (rotation == 0) {
                if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x80) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x2) == 0) {
                    return true;
                }
            } else if (rotation == 1) {
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x8) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x2) == 0) {
                    return true;
                }
            } else if (rotation == 2) {
                if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x8) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x20) == 0) {
                    return true;
                }
            } else if (rotation == 3) {
                if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x80) == 0) {
                    return true;
                }
                if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x20) == 0) {
                    return true;
                }
            }
        }

        // Type 8 admits any of the four orthogonal neighbors whose wall bit toward the source tile
        // is clear.
        if (type == 8) {
            if (destX == srcX && destY == srcY + 1 && (flags[destX][destY] & 0x20) == 0) {
                return true;
            }
            if (destX == srcX && destY == srcY - 1 && (flags[destX][destY] & 0x2) == 0) {
                return true;
            }
            if (destX == srcX - 1 && destY == srcY && (flags[destX][destY] & 0x8) == 0) {
                return true;
            }
            if (destX == srcX + 1 && destY == srcY && (flags[destX][destY] & 0x80) == 0) {
                return true;
            }
        }
        // Diagonal neighbors and all other types are never accepted here.
        return false;
    }

    /**
     * Checks whether the tile (x, y) lies inside or next to the area at (areaX, areaY);
     * blockMask bits forbid approaching from a side.
     */
    public boolean isAreaUnblocked(int areaY, int areaX, int x, int length, int blockMask,
                                   int width, int y) {
        // Inclusive far corner of the area. For example, areaX 10 with width 3 gives maxX 12.
        int maxX = areaX + width - 1;
        int maxY = areaY + length - 1;
        // A tile inside the rectangle counts as reached whatever its flags or blockMask.
        if (x >= areaX && x <= maxX && y >= areaY && y <= maxY) {
            return true;
        }
        // A tile just below areaX needs its bit 8, the wall toward x+1 and so the area, clear, and
        // blockMask bit 8 clear.
        if (x == areaX - 1 && y >= areaY && y <= maxY
                && (flags[x - baseX][y - baseY] & 8) == 0 && (blockMask & 8) == 0) {
            return true;
        }
        // A tile just past maxX needs bit 0x80, its wall toward x-1, clear, and blockMask bit 2
        // clear.
        if (x == maxX + 1 && y >= areaY && y <= maxY
                && (flags[x - baseX][y - baseY] & 0x80) == 0 && (blockMask & 2) == 0) {
            return true;
        }
        // A tile just below areaY needs bit 2, its wall toward y+1, clear, and blockMask bit 4
        // clear.
        if (y == areaY - 1 && x >= areaX && x <= maxX
                && (flags[x - baseX][y - baseY] & 2) == 0 && (blockMask & 4) == 0) {
            return true;
        }
        // A tile just past maxY needs bit 0x20, its wall toward y-1, clear, and blockMask bit 1
        // clear. Diagonal corner tiles fall through every test and return false.
        if (y == maxY + 1 && x >= areaX && x <= maxX
                && (flags[x - baseX][y - baseY] & 0x20) == 0 && (blockMask & 1) == 0) {
            return true;
        }
        return false;
    }
}
