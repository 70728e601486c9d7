/*
 * Runs ATA commands on an AHCI port through the inherited RunLBACommand, as sector reads, writes
 * and no-data commands. The data passes through a temporary byte array that is copied to or from a
 * CopyBuffer. Each public overload fills in defaults and ends in RunLBACommand.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import com.google.common.base.Function;

/**
 * An AHCI port. A FIS moves its data at index 0 of the CopyBuffer; the offset arguments tell where
 * that portion stands in the whole transfer.
 */
public class AHCIChannel extends ATAChannel {
    private static final int FIS_TIMEOUT = 20000;
    private final CopyBuffer __NativeBuffer = new CopyBuffer(CopyBufferManager.BUFFER_SIZE);
    private final int __GPIOIndex;

    public AHCIChannel(ATADevice device, int index, boolean isTarget, int gpioIndex) {
        super(device, index, isTarget);
        __GPIOIndex = gpioIndex;
    }

    public ATAResultWithData RunFisRead(byte cmd, CopyBuffer buffer, long lba, int count, long offset, int size, int timeout) {
        return RunFisRead(cmd, buffer, 0, lba, count, size, timeout);
    }

    public ATAResultWithData RunFisRead(byte cmd, CopyBuffer buffer, int feature, long lba, int count, int timeout) {
        // The transfer is count * 512 bytes, so 8 sectors give 4096.
        return RunFisRead(cmd, buffer, feature, lba, count, count * 512, timeout);
    }

    private ATAResultWithData RunFisRead(byte cmd, CopyBuffer buffer, int feature, long lba, int count, int size, int timeout) {
        // The array is copied into the buffer whatever the result, so a read whose transfer did
        // not run leaves zeros there.
        final byte[] data = new byte[size];
        final ATAResultWithData result = RunLBACommand(cmd, feature, lba, count, data, DataDirection.ddIn, size, timeout);
        buffer.Buffer().put(0, data);
        return result;
    }

    public ATAResultWithData RunFisWrite(byte cmd, CopyBuffer buffer, long lba, int count, long offset, int size, int timeout) {
        final byte[] data = new byte[size];
        // The first size bytes of the buffer, from index 0, are sent.
        buffer.Buffer().get(0, data);
        return RunLBACommand(cmd, 0, lba, count, data, DataDirection.ddOut, size, timeout);
    }

    public ATAResultWithData RunFisWrite(byte cmd, byte[] data, int feature, int timeout) {
        // Sends data as one command with count 1 at LBA 0, moving data.length bytes.
        return RunLBACommand(cmd, feature, 0, 1, data, DataDirection.ddOut, data.length, timeout);
    }

    public ATAResultWithData RunFis(byte cmd) {
        // A no-data command with feature, LBA and count 0 and the 20000 ms FIS_TIMEOUT.
        return RunFis(cmd, 0, 0L, 0, FIS_TIMEOUT);
    }

    public ATAResultWithData RunFis(byte cmd, long lba, int count, int timeout) {
        return RunFis(cmd, 0, lba, count, timeout);
    }

    public ATAResultWithData RunFis(byte cmd, int feature, long lba, int count, int timeout) {
        return RunLBACommand(cmd, feature, lba, count, null, DataDirection.ddNone, 0, timeout);
    }

    /**
     * Lends the channel's own 2097152-byte buffer to the function.
     */
    public ATAResultWithData RunWithNativeBuffer(Function<CopyBuffer, ATAResultWithData> function) {
        // Every caller gets the same buffer object, so its contents last only until the next use.
        return function.apply(__NativeBuffer);
    }

    public int GPIOIndex() {
        return __GPIOIndex;
    }
}
