/**
 * Holds colour definitions decoded from two archive entries into a default and an active array of
 * tables. loadTables reads each entry's count and decodes one opcode stream per table, reusing
 * objects that already exist. A colour opcode converts RGB to hue, saturation and lightness,
 * clamps them to 0..255, adds random jitter and packs the result into a 16-bit value. select
 * returns a table from one of the two arrays, depending on a legacy flag and the game mode.
 */
public final class ColorTable {

    private static final String[] strings;

    public int rgb;
    /**
     * Stays -1 unless opcode 2 supplies a group byte.
     */
    public int group = -1;
    /**
     * Cleared by opcode 5.
     */
    public boolean visible = true;
    public int hue;
    public int saturation;
    public int brightness;
    /**
     * range is a saturation and lightness span of at least 1, and step is the hue scaled to that
     * span; opcode 7 sets range equal to the step it keeps.
     */
    public int step;
    public int range;
    /**
     * Jittered hue, saturation and lightness packed by packHsl.
     */
    public int packed;

    private static ColorTable[] activeTables;
    private static ColorTable[] defaultTables;

    private ColorTable() {
    }

    /**
     * When the mode is 14682, legacy is forced to false and the default array is used; otherwise
     * legacy chooses the active array.
     */
    public static ColorTable select(int index, boolean legacy) {
        int location = LocDefinition.game.getMode();
        if (Config.state == 0) {
            if (location == 14682) {
                legacy = false;
            }
            location = legacy ? 1 : 0;
        }
        return location != 0 ? activeTables[index] : defaultTables[index];
    }

    /**
     * loadTables then fills this array instead of allocating one, so it must hold at least as many
     * slots as the stored count.
     */
    public static void setTables(final ColorTable[] value) {
        defaultTables = value;
    }

    public static void loadTables(final Archive archive) {
        ColorTable table;
        // Default tables are read from the entry named by strings[1] and active tables from
        // strings[0]; each entry starts with a 2-byte count.
        BitReader reader = new BitReader(archive.getEntry(strings[1]));
        int count = reader.readUnsignedShort();
        System.out.println(strings[2] + count);
        // An array that already exists is kept; a null slot gets a new table, while an existing
        // table is decoded over, so fields not set by the stream keep their old values.
        if (Config.state == 0 && defaultTables == null) {
            defaultTables = new ColorTable[count];
        }
        for (int i = 0; i < count; ++i) {
            table = defaultTables[i];
            if (Config.state != 0) {
                table.decode(reader);
                return;
            }
            if (table == null) {
                defaultTables[i] = new ColorTable();
            }
            table = defaultTables[i];
            table.decode(reader);
        }
        reader = new BitReader(archive.getEntry(strings[0]));
        count = reader.readUnsignedShort();
        if (Config.state != 0) {
            return;
        }
        System.out.println(strings[3] + count);
        if (activeTables == null) {
            activeTables = new ColorTable[count];
        }
        for (int j = 0; j < count; ++j) {
            table = activeTables[j];
            if (table == null) {
                activeTables[j] = new ColorTable();
            }
            table = activeTables[j];
            table.decode(reader);
        }
    }

    private void decode(final BitReader reader) {
        // Reads opcodes until a 0: 1 sets the colour, 2 reads a group byte, 3 carries no data, 5
        // hides the entry and 6 reads a string and discards it.
        for (;;) {
            final int opcode = reader.readUnsignedByte();
            if (Config.state == 0) {
                if (opcode == 0) {
                    return;
                }
                if (opcode == 1) {
                    this.rgb = reader.readMedium();
                    this.setColor(this.rgb);
                    continue;
                }
                if (opcode == 2) {
                    this.group = reader.readUnsignedByte();
                    continue;
                }
                if (opcode == 3) {
                    continue;
                }
                if (opcode == 5) {
                    this.visible = false;
                    continue;
                }
                if (opcode == 6) {
                    reader.readString();
                    continue;
                }
            }
            if (opcode == (Config.state == 0 ? 7 : 1)) {
                // Reads a colour but keeps the current hue, saturation, brightness and step.
                int hue = this.hue;
                int saturation = this.saturation;
                int brightness = this.brightness;
                int step = this.step;
                this.setColor(reader.readMedium());
                this.hue = hue;
                this.saturation = saturation;
                this.brightness = brightness;
                this.step = step;
                this.range = step;
                if (Config.state == 0) {
                    continue;
                }
            }
            // An unknown opcode is printed and reading goes on with the next byte.
            System.out.println(strings[4] + opcode);
        }
    }

    private void setColor(final int rgb) {
        // Dividing by 256 maps 255 to just under 1, so a pure channel never reaches 1.0.
        double r = (rgb >> 16 & 0xFF) / 256.0;
        double g = (rgb >> 8 & 0xFF) / 256.0;
        double b = (rgb & 0xFF) / 256.0;
        double h = 0.0;
        double s = 0.0;
        double minimum = r;
        if (Config.state == 0) {
            if (g < minimum) {
                minimum = g;
            }
            if (b < minimum) {
                minimum = b;
            }
        } else if (g < minimum) {
            minimum = b;
        }
        double maximum = r;
        if (Config.state == 0) {
            if (g > maximum) {
                maximum = g;
            }
            if (b > maximum) {
                maximum = b;
            }
        } else if (g > maximum) {
            maximum = b;
        }
        // Standard HSL: lightness is the midpoint of the extremes, and saturation is divided by
        // max + min or 2 - max - min depending on which half lightness falls in.
        double l = (minimum + maximum) / 2.0;
        if (Config.state == 0) {
            if (minimum != maximum) {
                if (l < 0.5) {
                    s = (maximum - minimum) / (maximum + minimum);
                }
                if (l >= 0.5) {
                    s = (maximum - minimum) / (2.0 - maximum - minimum);
                }
                // The hue sector depends on which channel is largest; h / 6 brings it into one
                // turn.
                if (r == maximum) {
                    h = (g - b) / (maximum - minimum);
                } else if (g == maximum) {
                    h = 2.0 + (b - r) / (maximum - minimum);
                } else if (b == maximum) {
                    h = 4.0 + (r - g) / (maximum - minimum);
                }
            }
            h /= 6.0;
            this.hue = (int) (h * 256.0);
            this.saturation = (int) (s * 256.0);
            this.brightness = (int) (l * 256.0);
            if (this.saturation < 0) {
                this.saturation = 0;
            } else if (this.saturation > 255) {
                this.saturation = 255;
            }
            if (this.brightness < 0) {
                this.brightness = 0;
            } else if (this.brightness > 255) {
                this.brightness = 255;
            }
        }
        // For 0xFF0000, l = 0.498 and s = 1, so hue 0, saturation 256 clamped to 255, brightness
        // 127, range 255 and step 0.
        if (Config.state == 0 && l > 0.5) {
            this.range = (int) ((1.0 - l) * s * 512.0);
        } else {
            this.range = (int) (l * s * 512.0);
        }
        int hu;
        int sa;
        int lu;
        if (Config.state == 0) {
            if (this.range < 1) {
                this.range = 1;
            }
            // range is held at 1 or more before step is derived from it.
            this.step = (int) (h * this.range);
            // Hue is jittered by -8..+7 and saturation and lightness by -24..+23, each clamped to
            // 0..255, so packed can differ each time a table is loaded.
            hu = this.hue + (int) (Math.random() * 16.0) - 8;
            if (hu < 0) {
                hu = 0;
            } else if (hu > 255) {
                hu = 255;
            }
            sa = this.saturation + (int) (Math.random() * 48.0) - 24;
            if (sa < 0) {
                sa = 0;
            } else if (sa > 255) {
                sa = 255;
            }
            lu = this.brightness + (int) (Math.random() * 48.0) - 24;
            if (lu < 0) {
                lu = 0;
            } else if (lu > 255) {
                lu = 255;
            }
        } else {
            hu = this.range - 1;
            sa = hu - 255;
            lu = sa - 255;
        }
        this.packed = this.packHsl(hu, sa, lu);
    }

    // Packs hue, saturation and lightness into one value; saturation is halved for bright colours.
    private int packHsl(int hue, int saturation, int lightness) {
        if (Config.state != 0) {
            return lightness + 179;
        }
        // Each threshold passed halves saturation again, so a lightness of 200 quarters it.
        if (lightness > 179) {
            saturation /= 2;
        }
        if (lightness > 192) {
            saturation /= 2;
        }
        if (lightness > 217) {
            saturation /= 2;
        }
        if (lightness > 243) {
            saturation /= 2;
        }
        // Hue keeps 6 bits, saturation 3 and lightness 7; hue 0, saturation 255 and lightness 127
        // pack to (7 << 7) + 63 = 959.
        final int packed = (hue / 4 << 10) + (saturation / 32 << 7) + lightness / 2;
        return packed;
    }

    // Decodes the XOR-encoded string table.
    static {
        // The j state runs from -1 to 3 and fills slots 0 to 4 in order; strings is assigned only
        // after the fifth value is stored.
        final String[] decoded = new String[5];
        int i = 0;
        int j = -1;
        String encoded = "";
        while (true) {
            final char[] chars = encoded.toCharArray();
            int k = 0;
            final int length = chars.length;
            // Phase 0 transforms one character and phase 1 checks whether all are done; a
            // one-character string starts in phase 0.
            int phase = length == 1 ? 0 : 1;
            while (true) {
                if (phase == 0) {
                    do {
                        final char c = chars[k];
                        int key;
                        // The key for each character is chosen by its position modulo 5.
                        switch (k % 5) {
                            case 0: {
                                key = 57;
                                break;
                            }
                            case 1: {
                                key = 79;
                                break;
                            }
                            case 2: {
                                key = 117;
                                break;
                            }
                            case 3: {
                                key = 99;
                                break;
                            }
                            default: {
                                key = 90;
                                break;
                            }
                        }
                        chars[k++] = (char) (c ^ key);
                    } while (length == 0);
                    phase = 1;
                    continue;
                }
                if (length <= k) {
                    break;
                }
                phase = 0;
            }
            final String value = new String(chars).intern();
            switch (j) {
                default: {
                    decoded[i] = value;
                    i = 1;
                    encoded = "";
                    j = 0;
                    continue;
                }
                case 0: {
                    decoded[i] = value;
                    i = 2;
                    encoded = "";
                    j = 1;
                    continue;
                }
                case 1: {
                    decoded[i] = value;
                    i = 3;
                    encoded = "";
                    j = 2;
                    continue;
                }
                case 2: {
                    decoded[i] = value;
                    i = 4;
                    encoded = "";
                    j = 3;
                    continue;
                }
                case 3: {
                    decoded[i] = value;
                    strings = decoded;
                }
            }
            break;
        }
    }
}
