package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;

import java.nio.ByteBuffer;

/**
 * A read of LBCount sectors that runs on its disk through OpenDevice, DoReadSectors and Close.
 */
public class ReadSectorsCommand {
    protected final ATADisk __Disk;
    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected int __Timeout;

    public ReadSectorsCommand(ATADisk disk) {
        __Disk = disk;
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount) {
        __LBA = LBA;
        __LBCount = LBCount;
        __Mode = mode;
        __Timeout = timeout;
    }

    /**
     * The disk's status code becomes the result: 80 (a ready drive) is a good read, and a code
     * with bit 16 set a timeout. The result holds the sectors read.
     */
    public ATAResultWithData Execute() {
        final ByteBuffer data = ByteBuffer.allocate(__LBCount * 512);
        final int deviceId = __Disk.OpenDevice(true, false);
        __Disk.SetActivity(true, false);
        try {
            final int status = __Disk.DoReadSectors(data, deviceId, __Disk.LBA48Supported(), __Mode == IOMode.DMA, __LBA, __LBCount, __Timeout);
            return new ATAResultWithData(FromStatus(status), 0, data.capacity(), data.array());
        } finally {
            __Disk.SetActivity(false, false);
            __Disk.Close(deviceId);
        }
    }

    static ATAResult FromStatus(int status) {
        if (status == 80)
            return ATAResult.ataOk;
        return (status & 0x10000) != 0 ? ATAResult.ataDRQTimeout : ATAResult.ataERR;
    }
}
