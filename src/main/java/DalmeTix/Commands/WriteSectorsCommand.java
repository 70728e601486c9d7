/*
 * Both public constructors reduce the data to one ByteBuffer. ByteBuffer.wrap shares the byte
 * array and the CopyBuffer gives its own buffer, so a later change to either shows in the write.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

/**
 * A write of LBCount sectors that runs on its disk through OpenDevice, DoWriteSectors and Close.
 */
public class WriteSectorsCommand {
    protected final ATADisk __Disk;
    protected final ByteBuffer __Data;
    protected final long __LBA;
    protected final int __LBCount;
    protected final int __Timeout;

    public WriteSectorsCommand(ATADisk disk, byte[] data, long LBA, int LBCount, int timeout) {
        this(disk, ByteBuffer.wrap(data), LBA, LBCount, timeout);
    }

    public WriteSectorsCommand(ATADisk disk, CopyBuffer data, long LBA, int LBCount, int timeout) {
        this(disk, data.Buffer(), LBA, LBCount, timeout);
    }

    private WriteSectorsCommand(ATADisk disk, ByteBuffer data, long LBA, int LBCount, int timeout) {
        __Disk = disk;
        __Data = data;
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeout;
    }

    public ATAResultWithData Execute() {
        final int deviceId = __Disk.OpenDevice(false, true);
        __Disk.SetActivity(false, true);
        try {
            final int status = __Disk.DoWriteSectors(__Data, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount);
            // The status maps as a read's does, with 80 meaning OK; the byte count is LBCount *
            // 512 even when the write failed.
            return new ATAResultWithData(ReadSectorsCommand.FromStatus(status), 0, __LBCount * 512);
        } finally {
            // The finally block clears the activity flags and closes the device even if the write
            // throws.
            __Disk.SetActivity(false, false);
            __Disk.Close(deviceId);
        }
    }
}
