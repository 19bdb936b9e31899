/*
 * Plain JUnit checks, with no Android runner, of SharedUtils' helpers: telling cellular and
 * Bluetooth gates apart by serial, stripping the ":2" that marks a gate's second output,
 * converting tokens between int arrays, hex text and bytes, and mapping gate icon names and colour
 * codes. Each case pairs an accepted input with a near miss.
 */
package com.dormetor.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SharedUtilsTest {

    @Test
    public void serialKinds() {
        // Cellular gates: "4g" + three digits + '1', or any "3g"/"rd" serial, in either case.
        assertTrue(SharedUtils.is3gGateBySerial("4G1231XY"));
        assertTrue(SharedUtils.is3gGateBySerial("3G0001"));
        assertTrue(SharedUtils.is3gGateBySerial("rd77"));
        // The same pattern with a sixth character of '2' is not cellular.
        assertFalse(SharedUtils.is3gGateBySerial("4G1232"));
        assertFalse(SharedUtils.is3gGateBySerial("VP0001"));
        // 4G with Bluetooth: the sixth character is '2'.
        assertTrue(SharedUtils.is4gBtBySerial("4g0052"));
        assertTrue(SharedUtils.is4gBtBySerial("4G0052AB"));
        assertFalse(SharedUtils.is4gBtBySerial("4g0051"));
        // The sixth character is '2' here too, but the "3G" prefix fails, so the rule also needs a
        // "4g" prefix in either case.
        assertFalse(SharedUtils.is4gBtBySerial("3G0052"));
    }

    @Test
    public void secondRelayIdsAndNormalizing() {
        assertTrue(SharedUtils.isInSecondRelaySetting("4G1231:2"));
        assertFalse(SharedUtils.isInSecondRelaySetting("4G1231"));
        assertFalse(SharedUtils.isInSecondRelaySetting("4G1231:1"));
        // Only a ":2" suffix is cut off; an id without it comes back unchanged.
        assertEquals("4G1231", SharedUtils.deviceIdNormalizer("4G1231:2"));
        assertEquals("4G1231", SharedUtils.deviceIdNormalizer("4G1231"));
        // With nothing before the colon the value is kept as it is.
        assertEquals(":2", SharedUtils.deviceIdNormalizer(":2"));
        assertNull(SharedUtils.deviceIdNormalizer(null));
    }

    @Test
    public void tokenHexFormatting() {
        // Each int becomes upper-case hex padded to two digits (10 gives "0A", 0 gives "00"), so a
        // 32-character token comes from 16 byte-sized ints.
        assertEquals("0AFF00", SharedUtils.intToHexString(new int[]{10, 255, 0}));
        // Values above 255 are not cut to a byte: 511 gives three digits, "1FF".
        assertEquals("1FF", SharedUtils.intToHexString(new int[]{511}));
        // Lower-case hex is read as well, two characters per byte.
        assertArrayEquals(new byte[]{0x1A, (byte) 0xFF}, SharedUtils.hexStringToByteArray("1aff"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x00}, SharedUtils.hexStringToByteArray(SharedUtils.intToHexString(new int[]{10, 255, 0})));
    }

    @Test
    public void gateIconsAndColours() {
        for (String icon : new String[]{"gate", SharedConstants.GATE_DOORKNOB, SharedConstants.GATE_GARAGE,
                SharedConstants.GATE_HOME, SharedConstants.GATE_INTERCOM, SharedConstants.GATE_DOOR,
                SharedConstants.GATE_REMOTE_CONTROL, SharedConstants.GATE_DOOR_ALT, SharedConstants.GATE_SECURITY_GATE,
                SharedConstants.GATE_BOLLARD, SharedConstants.GATE_BT_DEFAULT_ICON, SharedConstants.GATE_3G_DEFAULT_ICON}) {
            // Each known icon name maps to a drawable and back to the same name.
            assertEquals(icon, SharedUtils.getGateString(SharedUtils.getGateDrawable(icon)));
        }
        // An unknown name falls back to the 3G default icon.
        assertEquals(SharedConstants.GATE_3G_DEFAULT_ICON, SharedUtils.getGateString(SharedUtils.getGateDrawable("unknown")));
        assertEquals("gate_cream", SharedUtils.getColor("#f2a63a"));
        assertEquals("gate_cream", SharedUtils.getColor("f2a63a"));
        // The colour lookup is case-sensitive: the same hex in upper case maps to a different
        // colour, while a missing '#' does not matter.
        assertEquals("gate_blue", SharedUtils.getColor("#F2A63A"));
        assertEquals("gate_red_jelly", SharedUtils.getColor("#de6947"));
    }
}
