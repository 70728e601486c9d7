/*
 * Reads sectors through AHCIDisk.DoReadWithResult into a new direct buffer of LBCount * 512 bytes.
 * It returns the outcome with a copy of the whole buffer as data.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Helper;

public class AHCIReadSectorsCommand extends ReadSectorsCommand {
    public AHCIReadSectorsCommand(AHCIDisk disk) {
        super(disk);
    }

    @Override
    public ATAResultWithData Execute() {
        final CopyBuffer buffer = new CopyBuffer(__LBCount * 512);
        __Disk.SetActivity(true, false);
        try {
            final ATAResultWithData result = ((AHCIDisk) __Disk).DoReadWithResult(buffer, __Mode, __LBCount * 512, __LBA, __LBCount, __Timeout);
            return new ATAResultWithData(result.Result(), 0, buffer.Size(), Helper.GetBytesFromByteBuffer(buffer.Buffer()));
        } finally {
            // Cleared in finally so that an exception still leaves the disk marked idle.
            __Disk.SetActivity(false, false);
        }
    }
}
