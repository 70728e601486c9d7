/*
 * Writes sectors by copying the command's data into a new direct buffer and handing it to
 * AHCIDisk.DoWriteWithResult, with the disk marked as writing meanwhile.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;

public class AHCIWriteSectorsCommand extends WriteSectorsCommand {
    public AHCIWriteSectorsCommand(AHCIDisk disk, byte[] data, long LBA, int LBCount, int timeout) {
        super(disk, data, LBA, LBCount, timeout);
    }

    public AHCIWriteSectorsCommand(AHCIDisk disk, CopyBuffer data, long LBA, int LBCount, int timeout) {
        super(disk, data, LBA, LBCount, timeout);
    }

    @Override
    public ATAResultWithData Execute() {
        final CopyBuffer buffer = new CopyBuffer(__LBCount * 512);
        // Copies bytes 0 to LBCount * 512 of the data, 4096 for 8 sectors; shorter data makes put
        // throw IndexOutOfBoundsException.
        buffer.Buffer().put(0, __Data, 0, __LBCount * 512);
        __Disk.SetActivity(false, true);
        try {
            return ((AHCIDisk) __Disk).DoWriteWithResult(buffer, __LBCount * 512, __LBA, __LBCount, __Timeout);
        } finally {
            __Disk.SetActivity(false, false);
        }
    }
}
