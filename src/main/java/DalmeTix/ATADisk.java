/*
 * Base for ATA disks. It reads the model, serial number and feature bits out of the IDENTIFY
 * words, and keeps the abort and activity flags that the sector commands set. It builds read and
 * write commands bound to a command factory disk. Subclasses supply device opening, sector
 * transfers, max-address and DCO operations.
 */
package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Result;

import java.nio.ByteBuffer;

/**
 * An ATA disk on a channel, described by its 512-byte IDENTIFY data.
 */
public abstract class ATADisk {
    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected final byte[] __IdentifyData;
    /**
     * Commands are built on this disk until SetCommandFactory names another disk, which then runs
     * them.
     */
    private ATADisk __CommandFactory = this;
    /**
     * Volatile so that flags set on one thread by Stop and SetActivity are seen by the others.
     */
    private volatile boolean __Aborted;
    private volatile boolean __Reading;
    private volatile boolean __Writing;

    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        __Channel = channel;
        __Location = location;
        __IdentifyData = identifyData;
    }

    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter) {
        this(channel, location, deviceId, identifyData);
    }

    public void SetCommandFactory(ATADisk factory) {
        __CommandFactory = factory;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public ATADeviceLocation Location() {
        return __Location;
    }

    public String Model() {
        // Model is words 27-46, 40 characters; serial number is words 10-19, 20 characters.
        return IdentifyString(27, 20);
    }

    public String SerialNumber() {
        return IdentifyString(10, 10);
    }

    public boolean LBA48Supported() {
        // Bit 10 (0x400) of word 83; ReadVerify picks its opcode by this bit.
        return (IdentifyWord(83) & 0x400) != 0;
    }

    public boolean SmartSupported() {
        return (IdentifyWord(85) & 1) != 0;
    }

    private int IdentifyWord(int word) {
        // Words are little-endian: bytes 2w and 2w+1, with 2w+1 the high byte.
        return (__IdentifyData[2 * word] & 0xff) | (__IdentifyData[2 * word + 1] & 0xff) << 8;
    }

    /**
     * ATA strings hold two characters a word, the first in the high byte.
     */
    private String IdentifyString(int firstWord, int words) {
        char[] chars = new char[2 * words];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (__IdentifyData[2 * firstWord + (i ^ 1)] & 0xff);
        return new String(chars).trim();
    }

    public void Stop() {
        // Stop only sets the flag and IsAborted reads it; nothing in this class clears it.
        __Aborted = true;
    }

    public boolean IsAborted() {
        return __Aborted;
    }

    public boolean IsDiskReading() {
        return __Reading;
    }

    public boolean IsDiskWriting() {
        return __Writing;
    }

    /**
     * Set by the sector commands while they run.
     */
    public void SetActivity(boolean reading, boolean writing) {
        __Reading = reading;
        __Writing = writing;
    }

    public ATAStatus ReadStatusImmediate() {
        // Reads the status and error registers straight from the channel, without waiting.
        return __Channel.State();
    }

    public ATAResult WaitRDY(int timeout) {
        return __Channel.WaitRDY(timeout);
    }

    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
        return LBA48Supported() ? ReadVerifyLBA48(LBA, sectorCount, timeout) : ReadVerifyLBA28(LBA, sectorCount, timeout);
    }

    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        // 0x40 is an LBA28 opcode to RunLBACommand, so the registers are written once; 0x42 is
        // not, so the high bytes go first.
        return __Channel.RunLBACommand((byte) 0x40, 0, lba, sectorCount, null, DataDirection.ddNone, 0, timeout);
    }

    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        return __Channel.RunLBACommand((byte) 0x42, 0, lba, sectorCount, null, DataDirection.ddNone, 0, timeout);
    }

    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(__CommandFactory);
        command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
        return command;
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(__CommandFactory, byteData, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(__CommandFactory, copyBuffer, LBA, LBCount, timeout);
    }

    /**
     * These defaults do nothing or report the power as on; subclasses may override them.
     */
    public void Uninstall() {
    }

    public boolean GetPowerOnChannel() {
        return true;
    }

    public void SetPower(boolean value) {
    }

    public int NativePortNumber() {
        // The unique index counts every channel made, not only those of this kind.
        return __Channel.UniqueIndex();
    }

    /**
     * OpenDevice returns an id that the sector calls and Close take.
     */
    public abstract int OpenDevice(boolean readMode, boolean writeMode);

    public abstract void Close(int deviceId);

    public abstract int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout);

    public abstract int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount);

    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    public abstract ATAResultWithData ReadNativeMaxAddress();

    public abstract ATAResultWithData SetMaxAddress(long lba);

    public abstract String GetInformationId();

    public abstract boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    public abstract boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);

    public abstract Result ReadDeviceConfigurationOverlay();

    public abstract Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco);

    public abstract Result RestoreDeviceConfigurationOverlay();
}
