/**
 * Packs names of up to twelve characters into a base-37 long and back, hashes strings
 * case-insensitively into 56 bits, writes an int's four bytes as decimal text, and adjusts letter
 * case. A chain of regex replacements draws its patterns from a string table unscrambled when the
 * class loads. A nonzero Config.servicesOn cuts most loops short or skips a method's main work.
 */
final class TextUtils {
    /**
     * The index of each character is its base-37 digit: 0 is underscore, 1 to 26 are the letters,
     * 27 to 36 are the digits, matching encodeName.
     */
    private static final char[] alphabet = new char[]{
            '_', 'a', 'b', 'c', 'd',
            'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x',
            'y', 'z', '0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9',
    };
    private static final String[] strings;
    /**
     * One static buffer is reused by every emptyString call and is cleared at the start of each.
     */
    private static final StringBuffer buffer = new StringBuffer();

    // string table, decoded once at class load
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = unscramble(encoded[i]);
        }
    }

    /**
     * Same XOR scheme as ResourceSlot, with its own five keys.
     */
    private static String unscramble(String s) {
        char[] characters = s.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 9;
                    break;
            }
            characters[i] = (char) (characters[i] ^ key);
        }
        return new String(characters).intern();
    }

    // base-37: letters map to 1..26, digits to 27..36, other characters to 0
    public static long encodeName(String s) {
        long value = 0L;
        // Twelve base-37 digits stay below 37^12, which fits in a signed long; for example "ab"
        // gives 1 * 37 + 2 = 39.
        for (int i = 0; i < s.length() && Config.servicesOn == 0 && i < 12; i++) {
            char character = s.charAt(i);
            value *= 37L;
            if (character >= 'A' && character <= 'Z') {
                value += 1 + character - 'A';
            } else if (character >= 'a' && character <= 'z') {
                value += 1 + character - 'a';
            } else if (character >= '0' && character <= '9') {
                value += 27 + character - '0';
            }
        }

        // Characters that map to 0 at the end are divided out, so "ab_" first gives 1443 and then
        // 39, the same as "ab".
        while (value != 0L && value % 37L == 0L && Config.servicesOn == 0) {
            value /= 37L;
        }

        return value;
    }

    public static String decodeName(long name) {
        // Rejects values that are zero or negative, values at or above 37^12, and values whose
        // last digit is 0, since encodeName does not return such values after its trailing-zero
        // loop; these give table string 32.
        if (Config.servicesOn == 0 && (name <= 0L || name >= 6582952005840035281L || name % 37L == 0L)) {
            return strings[32];
        } else {
            // With the flag set the fill position starts at the sign of the name instead of 0.
            int index = Config.servicesOn == 0 ? 0 : Long.signum(name);

            char[] buffer = new char[12];
            // Digits come out least significant first and fill the buffer from its end; for 39 the
            // remainder 2 puts 'b' at slot 11 and then 1 puts 'a' at slot 10, so the result is
            // "ab".
            for (; name != 0L; name /= 37L) {
                buffer[11 - index++] = alphabet[(int) (name - name / 37L * 37L)];
                if (Config.servicesOn != 0) {
                    break;
                }
            }

            return new String(buffer, 12 - index, index);
        }
    }

    public static long hashUpper(String s) {
        long value = 0L;
        s = s.toUpperCase();

        for (int i = 0; i < s.length(); i++) {
            // Each step multiplies by 61 and adds the character code minus 32, so "a", upper-cased
            // to 'A', gives 33.
            long v = value * 61L + s.charAt(i) - 32L;
            // Bits above position 56 are folded back into the low end, then the mask keeps only
            // the low 56 bits.
            value = v + (v >> 56) & 72057594037927935L;
            if (Config.servicesOn != 0) {
                break;
            }
        }

        return value;
    }

    public static String formatAddress(int value) {
        // Shifts take the bytes from high to low, each masked to 0 to 255, so 0x7F000001 yields
        // 127, 0, 0 and 1 in that order.
        return (value >> 24 & 255) + "" + (value >> 16 & 255) + "" + (value >> 8 & 255) + "" + (value & 255);
    }

    public static String toTitleCase(String s) {
        // Empty input, or a set flag, returns the input unchanged.
        if (Config.servicesOn == 0 && s.length() > 0) {
            char[] characters = s.toCharArray();

            for (int i = 0; i < characters.length; i++) {
                // Each underscore becomes a space and raises a following lowercase letter, so
                // "hello_world" becomes "Hello World".
                if (characters[i] == '_') {
                    characters[i] = ' ';
                    if (i + 1 < characters.length && characters[i + 1] >= 'a' && characters[i + 1] <= 'z') {
                        characters[i + 1] = (char) (characters[i + 1] + 'A' - 'a');
                    }
                }
            }

            if (characters[0] >= 'a' && characters[0] <= 'z') {
                characters[0] = (char) (characters[0] + 'A' - 'a');
            }

            return new String(characters);
        } else {
            return s;
        }
    }

    public static String toSentenceCase(String s) {
        // Everything is lowercased first, so only the first letter of the text and the first
        // letter after each '.' or '!' end up upper case: "HI. yo" becomes "Hi. Yo".
        char[] characters = s.toLowerCase().toCharArray();
        boolean isNewSentence = true;

        for (int i = 0; i < characters.length; i++) {
            char character = characters[i];
            if (Config.servicesOn == 0 && isNewSentence && character >= 'a' && character <= 'z') {
                // Subtracting 32 turns an ASCII lowercase letter into its upper-case form.
                characters[i] = (char) (character - 32);
                isNewSentence = false;
            }

            if (Config.servicesOn == 0 && (character == '.' || character == '!')) {
                // The flag stays raised through spaces and digits until the next letter takes it.
                isNewSentence = true;
            }
        }

        return new String(characters);
    }

    public static String normalizeSymbols(String s) {
        // Each replaceAll works on the previous result, so a later pattern can match text written
        // by an earlier replacement and the order matters; the first argument is a regex, and in
        // each replacement '$' and '\' have special meaning.
        return s.replaceAll(strings[26], strings[11])
                .replaceAll(strings[24], strings[14])
                .replaceAll(strings[19], strings[0])
                .replaceAll(strings[5], strings[30])
                .replaceAll(strings[9], strings[10])
                .replaceAll(strings[8], strings[29])
                .replaceAll(strings[2], strings[6])
                .replaceAll(strings[17], strings[1])
                .replaceAll(strings[27], strings[23])
                .replaceAll(strings[16], strings[7])
                .replaceAll(strings[25], strings[22])
                .replaceAll(strings[20], strings[13])
                .replaceAll(strings[4], strings[15])
                .replaceAll(strings[21], strings[3])
                .replaceAll(strings[18], strings[28])
                .replaceAll(strings[12], strings[31]);
    }

    public static String emptyString(String string) {
        // Appends one literal for each character of the input, stopping after the first when the
        // flag is set, and returns what the buffer then holds.
        buffer.setLength(0);

        for (int i = 0; i < string.length(); i++) {
            buffer.append("");
            if (Config.servicesOn != 0) {
                break;
            }
        }

        return buffer.toString();
    }
}
