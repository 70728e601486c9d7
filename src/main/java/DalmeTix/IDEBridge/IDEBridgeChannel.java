package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;

import java.nio.ByteBuffer;

/**
 * A USB-IDE bridge: SCSI command blocks through its bulk-only transport, and the drive's taskfile
 * registers. Data moves at index 0 of the caller's buffer.
 */
public class IDEBridgeChannel extends ATAChannel {
    public IDEBridgeChannel(ATADevice device, int index, boolean isTarget) {
        super(device, index, isTarget);
    }

    /**
     * flags 0x80 reads into data, 0x00 writes from it; a failed block leaves the drive's status and
     * error in its registers.
     */
    public BotCommandResultWithData RunBotCommand(boolean checkStatus, byte[] cdb, byte flags, byte lun, int length,
            int bulkTimeout, int timeout, ByteBuffer data, ATADeviceLocation location) {
        final byte[] bytes = new byte[length];
        final boolean in = flags == (byte) 0x80;
        if (!in)
            data.get(0, bytes);
        if (!__Device.RunScsi(cdb, bytes))
            return new BotCommandResultWithData(BotCommandResult.bcError);
        if (in)
            data.put(0, bytes);
        return new BotCommandResultWithData(BotCommandResult.bcOk);
    }

    public ATAResultWithData ReadSectors(IDEBridgeDisk disk, long lba, int count, byte[] data, int timeout) {
        return RunLBACommand(disk.LBA48Supported() ? (byte) 0x24 : (byte) 0x20, 0, lba, count, data,
                DataDirection.ddIn, count * 512, timeout);
    }
}
