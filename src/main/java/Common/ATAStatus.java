/*
 * Holds a drive's status and error register bytes, each cut to 0-255 by Create.
 */
package Common;

public final class ATAStatus {
    private final int __Status;
    private final int __Error;

    private ATAStatus(int status, int error) {
        __Status = status;
        __Error = error;
    }

    public static ATAStatus Create(int status, int error) {
        return new ATAStatus(status & 0xff, error & 0xff);
    }

    public int StatusByte() {
        return __Status;
    }

    public int ErrorByte() {
        return __Error;
    }

    public int AsInt() {
        // Status fills bits 0-7 and error bits 8-15: status 0x51 with error 0x04 gives 0x0451.
        return __Status | __Error << 8;
    }
}
