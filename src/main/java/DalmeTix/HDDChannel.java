/*
 * Spreads a sector address over taskfile registers ir3, ir4 and ir5, one byte each from the low
 * end, and sets 0x40, the LBA bit, in ir6. An LBA48 address takes two passes: Hi puts bits 24-47
 * and leaves ir6 alone, while Lo puts bits 0-23 and sets ir6.
 */
package DalmeTix;

import static DalmeTix.Enums.IDERegister.*;

public final class HDDChannel {
    private HDDChannel() {
    }

    public static void PutLBA48ToRegistersHi(ATARegisters registers, long lba) {
        PutLBA24(registers, lba >> 24);
    }

    public static void PutLBA48ToRegistersLo(ATARegisters registers, long lba) {
        PutLBA24(registers, lba);
        registers.Set(ir6, 0x40);
    }

    public static void PutLBA28ToRegisters(ATARegisters registers, long lba) {
        PutLBA24(registers, lba);
        // Bits 24-27 go in ir6's low nibble and higher bits are dropped: 0x0ABCDEF1 gives ir3
        // 0xF1, ir4 0xDE, ir5 0xBC and ir6 0x4A.
        registers.Set(ir6, 0x40 | (int) (lba >> 24 & 0xf));
    }

    private static void PutLBA24(ATARegisters registers, long lba) {
        registers.Set(ir3, (int) (lba & 0xff));
        registers.Set(ir4, (int) (lba >> 8 & 0xff));
        registers.Set(ir5, (int) (lba >> 16 & 0xff));
    }
}
