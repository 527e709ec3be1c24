/*
 * Robolectric-run tests of SparseBitSet: counting, lookup, a cursor that walks set bits in
 * ascending order and wraps in both directions, clearing, and setting the same bit twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SparseBitSetTest {

    @Test
    public void bitsAcrossWordsAreFoundInOrderAndWrap() {
        SparseBitSet set = new SparseBitSet();
        // Bits are set out of order so that the cursor's ascending order comes from the set, not
        // from insertion.
        set.setBit(3);
        set.setBit(40);
        set.setBit(33);
        assertEquals(3, set.cardinality());
        // getBit gives an object for a set bit and null for an unset one.
        assertNotNull(set.getBit(40));
        assertNull(set.getBit(41));
        assertEquals(3, set.next());
        assertEquals(33, set.next());
        assertEquals(40, set.next());
        // After the highest bit, 40, next wraps to the lowest, 3.
        assertEquals(3, set.next());
        // From 3, previous wraps back to the highest bit.
        assertEquals(40, set.previous());
        set.clear();
        assertEquals(0, set.cardinality());
    }

    @Test
    public void aBitSetTwiceCountsOnce() {
        SparseBitSet set = new SparseBitSet();
        set.setBit(7);
        set.setBit(7);
        assertEquals(1, set.cardinality());
        assertEquals(7, set.next());
        // With a single bit, every call to next wraps onto that same bit.
        assertEquals(7, set.next());
    }
}
