/*
 * Tests for AddressRange: clamping of start and end to the limits, resetting a range that begins
 * at a step, choosing decimal or hex by the range's kind, and the page-aligned end of a cyclic
 * range.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressRangeTest {

    @Test
    public void boundsAreClampedToTheLimits() {
        AddressRange r = new AddressRange(0x7FF, 32);
        // Both bounds clamp to 0..0x7FF: -5 becomes 0 and 0x1000 becomes 0x7FF.
        r.setStart(-5);
        r.setEnd(0x1000);
        assertEquals(0, r.getStart());
        assertEquals(0x7FF, r.getEnd());
        // The count is inclusive: 0x7FF - 0 + 1 = 0x800.
        assertEquals(0x800, r.getCount());
        // A start past the limit clamps to the limit and is not held below the current end.
        r.setStart(0x900);
        assertEquals(0x7FF, r.getStart());
        // The setters never swap the bounds, so an end of 0x10 below a start of 0x7FF leaves the
        // range invalid.
        r.setEnd(0x10);
        assertFalse(r.isInRange());
    }

    @Test
    public void steppedRangeResetsToItsStep() {
        AddressRange r = new AddressRange(0x100, 0x7FF, 32);
        r.setStart(0x200);
        r.resetRange();
        assertEquals(0x100, r.getStart());
        // Reset restores the start to the step, giving 0x7FF - 0x100 + 1 = 0x700.
        assertEquals(0x700, r.getCount());
    }

    @Test
    public void formatIsDecimalForKind30AndHexOtherwise() {
        AddressRange bits = new AddressRange(1023, 30);
        assertEquals(10, bits.getRadix());
        // Decimal output is not padded.
        assertEquals("1023", bits.format(AddressRange.Marker.OPER_END));
        AddressRange bytes = new AddressRange(0x10, 0x7FF, 32);
        bytes.setEnd(0x3F);
        assertEquals(16, bytes.getRadix());
        // Hex output is uppercase and padded to eight digits.
        assertEquals("00000010", bytes.format(AddressRange.Marker.OPER_START));
        assertEquals("0000003F", bytes.format(AddressRange.Marker.OPER_END));
        // The true bounds ignore the operating ones: 0 and the limit.
        assertEquals("00000000", bytes.format(AddressRange.Marker.TRUE_START));
        assertEquals("000007FF", bytes.format(AddressRange.Marker.TRUE_END));
    }

    @Test
    public void cyclicRangeEndsOnAPageBoundary() {
        AddressRange r = new AddressRange(0xFF, 32, true, 16);
        // With a page of 16, 0x1F + 1 = 0x20 is a page multiple, so the end is accepted, while
        // 0x20 + 1 = 0x21 is not.
        r.setEnd(0x1F);
        assertTrue(r.isInRange());
        r.setEnd(0x20);
        assertFalse(r.isInRange());
        // 37 = 2 × 16 + 5 rounds up to the next page, 3 × 16 = 48.
        assertEquals(48, r.alignUp(37));
    }
}
