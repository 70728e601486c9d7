/*
 * Pulls attribute fields out of SMART data and threshold sectors by scanning the 30 fixed entries
 * for one whose id byte matches. The four getters differ only in the offset and width they pass to
 * Attribute, and each returns a Result holding a Long, or false when no entry has the id.
 * GetSmartTableHolder pairs each non-empty data entry with the threshold entry of the same id.
 * SmartTable prints those rows under a line with the disk's model and serial.
 */
package DalmeTix;

import Common.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ATA SMART sectors: 30 entries of 12 bytes from offset 2, id 0 marking an empty one.
 * A data entry holds id, flags (2), value, worst and a 6-byte little-endian raw value; a threshold
 * entry holds id and threshold.
 */
public final class SmartProccesor {
    private SmartProccesor() {
    }

    public static Result SmartAttributeValue(byte[] sector, long attributeId) {
        return Attribute(sector, attributeId, 3, 1);
    }

    public static Result SmartAttributeWorst(byte[] sector, long attributeId) {
        return Attribute(sector, attributeId, 4, 1);
    }

    public static Result SmartAttributeRaw(byte[] sector, long attributeId) {
        return Attribute(sector, attributeId, 5, 6);
    }

    public static Result SmartAttributeThreshold(byte[] sector, long attributeId) {
        return Attribute(sector, attributeId, 1, 1);
    }

    private static Result Attribute(byte[] sector, long attributeId, int offset, int length) {
        for (int entry = 2; entry < 2 + 30 * 12; entry += 12) {
            // Entries start at offsets 2, 14, ..., 350; the nonzero check means asking for id 0,
            // or for any id above 255, never matches and yields false.
            if (sector[entry] != 0 && (sector[entry] & 0xff) == attributeId)
                return new Result((Object) Field(sector, entry + offset, length));
        }
        return new Result(false);
    }

    private static long Field(byte[] sector, int index, int length) {
        long value = 0;
        // Bytes are taken from the highest index down and shifted in, so the first byte ends up
        // lowest: raw bytes 06 05 04 03 02 01 give 0x010203040506, which is 1108152157446.
        for (int i = length - 1; i >= 0; i--)
            value = value << 8 | (sector[index + i] & 0xff);
        return value;
    }

    public static SmartTableHolder GetSmartTableHolder(byte[] data, byte[] thresholds) {
        List<long[]> rows = new ArrayList<>();
        for (int entry = 2; entry < 2 + 30 * 12; entry += 12) {
            if (data[entry] != 0) {
                final Result threshold = SmartAttributeThreshold(thresholds, data[entry] & 0xff);
                // The id is looked up again in the threshold sector; the first threshold entry
                // with that id wins, and a data entry with none gets 0 in the last column.
                rows.add(new long[] {data[entry] & 0xff, Field(data, entry + 3, 1), Field(data, entry + 4, 1),
                        Field(data, entry + 5, 6), threshold.OK() ? (long) threshold.Value() : 0});
            }
        }
        return new SmartTableHolder(rows);
    }

    public static Result SmartTable(ATADisk disk, byte[] data, byte[] thresholds) {
        // With no non-empty entries the table is just the two header lines.
        StringBuilder table = new StringBuilder(disk.Model() + " " + disk.SerialNumber() + "\nID VALUE WORST RAW THRESHOLD\n");
        for (long[] row : GetSmartTableHolder(data, thresholds).Rows())
            table.append(String.format("%d %d %d %d %d%n", row[0], row[1], row[2], row[3], row[4]));
        return new Result((Object) table.toString());
    }
}
