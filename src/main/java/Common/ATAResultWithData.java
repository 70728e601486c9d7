/*
 * Carries one ATA command's outcome: the result code, elapsed milliseconds, bytes moved and the
 * data array, all fixed at construction. The shadow registers (feature, LBA, sector count, device)
 * are filled afterwards by SetShadowRegisters from what the drive reports, and stay 0 until then.
 */
package Common;

import Common.Enums.ATAResult;

public class ATAResultWithData {
    private final ATAResult __Result;
    private final long __Time;
    private final int __TransferredBytes;
    private final byte[] __Data;
    private int __Feature;
    private long __LBA;
    private int __SectorCount;
    private byte __Device;

    public ATAResultWithData(ATAResult result, long time) {
        this(result, time, 0);
    }

    /**
     * The shorter constructors report no bytes moved and no data array.
     */
    public ATAResultWithData(ATAResult result, long time, int transferredBytes) {
        this(result, time, transferredBytes, null);
    }

    public ATAResultWithData(ATAResult result, long time, int transferredBytes, byte[] data) {
        __Result = result;
        __Time = time;
        __TransferredBytes = transferredBytes;
        __Data = data;
    }

    public boolean IsOK() {
        return __Result == ATAResult.ataOk;
    }

    public boolean IsTimeout() {
        // Both wait kinds count as a timeout, which Helper turns into drTimeout.
        return __Result == ATAResult.ataRDYTimeout || __Result == ATAResult.ataDRQTimeout;
    }

    public boolean IsError() {
        return __Result == ATAResult.ataERR;
    }

    public ATAResult Result() {
        return __Result;
    }

    public byte[] Data() {
        return __Data;
    }

    public void SetShadowRegisters(int feature, long lba, int sectorCount, byte device) {
        __Feature = feature;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Device = device;
    }

    public int Feature() {
        return __Feature;
    }

    public long LBA() {
        return __LBA;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public byte Device() {
        return __Device;
    }
}
