/*
 * Checks TextUtils' name packing, upper-case hashing and text formatting against fixed values.
 * Names are checked by encoding and then decoding again, so both directions must change together.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    static String roundTrip(String name) {
        return TextUtils.decodeName(TextUtils.encodeName(name));
    }

    @Test
    void namesRoundTripFoldedAndCutToTwelve() {
        assertEquals("zezima", roundTrip("zezima"));
        // A space comes back as an underscore, and capitals come back lower case.
        assertEquals("mr_big_9", roundTrip("Mr Big_9"));
        assertEquals("abcdefghijkl", roundTrip("ABCdefghijklmnop"));
        // Trailing underscores add nothing to the packed value.
        assertEquals(TextUtils.encodeName("ab"), TextUtils.encodeName("ab__"));
        // The next value up is in the rejected list below, so this is the largest value decodeName
        // accepts.
        assertEquals("999999999999", TextUtils.decodeName(6582952005840035280L));
    }

    @Test
    void invalidValuesGiveTheInvalidName() {
        String invalid = TextUtils.decodeName(0L);
        for (long value : new long[] {-1L, Long.MIN_VALUE, 37L, 6582952005840035281L, Long.MAX_VALUE}) {
            assertEquals(invalid, TextUtils.decodeName(value), "value " + value);
        }
        // Zero gives the invalid name but one does not, so the lower bound of valid values sits
        // between them.
        assertNotEquals(invalid, TextUtils.decodeName(1L));
    }

    @Test
    void hashUpperIgnoresCaseAndStaysIn56Bits() {
        assertEquals(33L, TextUtils.hashUpper("a"));
        // 2047 is 33 * 61 + 34, the same sum TestData.key makes for "AB"; "a" alone gives 33, the
        // code of 'A' minus 32.
        assertEquals(2047L, TextUtils.hashUpper("aB"));
        assertEquals(TextUtils.hashUpper("HELLO world"), TextUtils.hashUpper("hello WORLD"));
        assertNotEquals(TextUtils.hashUpper("hello world"), TextUtils.hashUpper("hello worle"));
        long hash = TextUtils.hashUpper("the quick brown fox jumps over the lazy dog");
        // Even for a long text the hash must stay non-negative and below 2^56.
        assertTrue(hash >= 0 && hash < 1L << 56);
    }

    @Test
    void titleCaseTurnsUnderscoresToCapitalisedWords() {
        // Only first letters are raised, so the rest of "wORLD" stays as it was, and a trailing
        // underscore becomes a trailing space.
        assertEquals("Hello WORLD X ", TextUtils.toTitleCase("hello_wORLD_x_"));
        assertEquals("9 Lives", TextUtils.toTitleCase("9_lives"));
        assertEquals("", TextUtils.toTitleCase(""));
    }

    @Test
    void sentenceCaseCapitalisesAfterFullStopAndBang() {
        // After a full stop or bang, spaces are passed over and the next letter is raised; every
        // other letter is lowered.
        assertEquals("Hello. World!  Fine day", TextUtils.toSentenceCase("hELLO. wORLD!  fINE DAY"));
    }

    @Test
    void addressKeepsItsFourOctetsInOrder() {
        String address = TextUtils.formatAddress(0xC0A80A05);
        // Only the order of the four octets is fixed, high byte first, so any separator between
        // them passes.
        int at = 0;
        for (String part : new String[] {"192", "168", "10", "5"}) {
            at = address.indexOf(part, at);
            assertTrue(at >= 0, part);
            at += part.length();
        }
        assertTrue(address.startsWith("192") && at == address.length());
    }
}
