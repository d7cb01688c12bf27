/*
 * Checks that, before any table is loaded, every Lookup query answers 0 and the value table
 * matches Game.names in length.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LookupTest {

    @Test
    void emptyTablesAnswerZero() {
        assertEquals(Lookup.values.length, Game.names.length);
        assertEquals(0, Lookup.codeForName(" Some Name "));
        assertEquals(0, Lookup.valueForKey(5));
        assertEquals(0, Lookup.findKey(5));
    }
}
