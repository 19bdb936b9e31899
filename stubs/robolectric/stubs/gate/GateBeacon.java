/*
 * Stand-in for a gate's beacon (the gate hardware is not available), for runs under Robolectric.
 * A 4G-BT gate advertises an Eddystone-UID frame: service data of UUID 0xFEAA, frame type 0x00, a
 * measured power byte, the 10-byte namespace and a 6-byte instance whose last four bytes are the
 * gate's serial number as a little-endian int, then two reserved bytes. The beacon's address is the gate's Bluetooth address
 * with its last hex digit XOR 6.
 *
 * The AltBeacon library (served) parses and ranges under Robolectric, but its scan cycle (a bound
 * or scheduled scanning service reading the radio) does not run there; seenBy plays the end of one
 * scan cycle instead: the advertisement is parsed by the parsers the app gave the library, and the
 * beacons found go to the range notifiers the app registered, for each region it ranges.
 */
package stubs.gate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public final class GateBeacon {
    private final String namespace;
    private final int serialNumber;
    private final BluetoothDevice device;

    /** The beacon of gate serialNumber (the digits after "4G"), in namespace (20 hex digits). */
    public GateBeacon(BluetoothAdapter adapter, String namespace, int serialNumber, String gateMac) {
        this.namespace = namespace;
        this.serialNumber = serialNumber;
        char last = gateMac.charAt(gateMac.length() - 1);
        String mac = gateMac.substring(0, gateMac.length() - 1)
                + Integer.toHexString(Character.digit(last, 16) ^ 6).toUpperCase();
        device = adapter.getRemoteDevice(mac);
    }

    public String address() {
        return device.getAddress();
    }

    /** Flags, the 0xFEAA service UUID, and the Eddystone-UID service data. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xAA, (byte) 0xFE}, 0, 7);
        out.write(23);
        out.write(0x16);
        out.write(0xAA);
        out.write(0xFE);
        out.write(0x00);
        out.write(-20);
        for (int i = 0; i < 20; i += 2) {
            out.write(Integer.parseInt(namespace.substring(i, i + 2), 16));
        }
        out.write(0);
        out.write(0);
        for (int i = 0; i < 4; i++) {
            out.write((serialNumber >>> (8 * i)) & 0xFF);
        }
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    /** One scan cycle of the library in which this beacon was heard at rssi. */
    public void seenBy(BeaconManager manager, int rssi) {
        List<Beacon> beacons = new ArrayList<>();
        for (BeaconParser parser : manager.getBeaconParsers()) {
            Beacon beacon = parser.fromScanData(advertisement(), rssi, device, System.currentTimeMillis());
            if (beacon != null) {
                beacons.add(beacon);
            }
        }
        for (Region region : new ArrayList<>(manager.getRangedRegions())) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon b : beacons) {
                if (region.matchesBeacon(b)) {
                    inRegion.add(b);
                }
            }
            for (RangeNotifier notifier : new ArrayList<>(manager.getRangingNotifiers())) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }
}
