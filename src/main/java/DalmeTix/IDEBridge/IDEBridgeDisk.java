/*
 * Drives an ATA disk behind an IDE bridge channel: sector reads and writes, reading and setting
 * the native max address, the device configuration overlay, and SMART data. DMA reads and all
 * writes build a SCSI READ(10) or WRITE(10) block and send it through the channel's RunBotCommand,
 * while PIO reads use the channel's ReadSectors. Each other command fills an ATARegisters task
 * file and calls ProcessATACommand. Before any sector transfer, DarthVader is asked first, and a
 * non-OK answer ends the call with an error code before the device gets a command. The SMART
 * readers turn SMART on around the read when SmartSupported() is false.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.HDDChannel;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SmartProccesor;
import DalmeTix.SmartTableHolder;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Helper;
import Common.Result;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import static DalmeTix.Enums.DataDirection.*;
import static DalmeTix.Enums.IDERegister.*;
import static Common.Enums.ATAResult.*;

public class IDEBridgeDisk extends ATADisk
{

    /**
     * Casts the shared __Channel to the bridge type so bridge-only calls such as ReadB, WriteB and
     * RunBotCommand can be used; this throws ClassCastException if the disk was built on another
     * channel type.
     */
    private IDEBridgeChannel IDEBridgeChannel()
    {
        return (IDEBridgeChannel) __Channel;
    }

    /**
     * Runs a data-in command and wraps the returned bytes in a ByteBuffer of exactly
     * resultBufferSize, so data longer than that makes put throw BufferOverflowException.
     */
    private Result ProccesATACommandWithBytesResult(ATARegisters register, int resultBufferSize)
    {
        byte[] buffer = new byte[resultBufferSize];
        ATAResultWithData internalResult = __Channel.ProcessATACommand(register, buffer, ddIn, 20000, resultBufferSize);

        Result result = new Result(Helper.ConvertToDiskResultWithData(internalResult),
                ByteBuffer.allocate(resultBufferSize).put(internalResult.Data()), resultBufferSize);
        return result.SetBytesResult();
    }

    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        super(channel, location, deviceId, identifyData);
    }

    IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData,
            boolean notUsedParameter)
    {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }

    /**
     * Returns a fixed handle without opening anything, and Close below does nothing, so the
     * channel alone carries the device state.
     */
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        return 99999999;
    }

    @Override
    public void Close(int deviceId)
    {
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
            int LBCount, int timeout)
    {
        // Return codes used by both paths: 80 on success, 81 on a device error, 65617 on a
        // timeout, and 1105 when the operation is aborted.
        int okStatus = 80;
        IDEBridgeChannel channel = IDEBridgeChannel();
        if (IsAborted())
            return 1105;
        if (useDMA)
        {
            // Bytes 0 to 9 form a READ(10) block: the LBA goes big-endian into bytes 2 to 5 and
            // the sector count into bytes 7 and 8. For example, LBA 0x12345678 with 256 sectors
            // gives 12 34 56 78 and 01 00. Only the low 32 bits of LBA and the low 16 bits of
            // LBCount fit.
            byte[] CBW = new byte[16];
            CBW[0] = (byte) 0x28;  // SCSI READ(10)
            CBW[1] = (byte) 0x00;
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) (LBA >> 16 & 0xff);
            CBW[4] = (byte) (LBA >> 8 & 0xff);
            CBW[5] = (byte) (LBA & 0xff);
            CBW[6] = 0;
            CBW[7] = (byte) (LBCount >> 8);
            CBW[8] = (byte) (LBCount & 0xff);
            CBW[9] = 0;
            Result badEmulatorResult = DarthVader.GetDestructionStatus(channel, LBA, LBCount, true);
            if (!badEmulatorResult.OK())
            {
                // The status is read so the device side is polled even though the emulated answer,
                // not the device, decides the return code.
                ReadStatusImmediate();
                return badEmulatorResult.Timeout() ? 65617 : 81;
            }
            // The 0x80 flag marks this as a read and the location's ordinal selects the drive. The
            // transfer length is LBCount times 512, so 8 sectors move 4096 bytes into buffer.
            BotCommandResultWithData res = channel.RunBotCommand(true, CBW, (byte) 0x80, (byte) __Location.ordinal(),
                    LBCount * 512, 10000, timeout, buffer, __Location);
            if (res.Result() == BotCommandResult.bcError)
            {
                ATAStatus status = ReadStatusImmediate();
                // On a bridge error the code packs the live ATA status byte into the low byte and
                // the error byte into the next byte, so callers can tell the device error apart
                // from the fixed codes.
                return status.StatusByte() | status.ErrorByte() << 8;
            }
            if (res.Result() == BotCommandResult.bcTimeout)
                return 65617;
            if (res.Result() == BotCommandResult.bcAborted)
                return 1105;
            return okStatus;
        }
        else
        {
            // PIO path: the channel reads into a byte array. Only on ataOk are LBCount times 512
            // bytes copied back into buffer from position 0, which leaves the buffer positioned
            // just past the data.
            byte[] bytes = Helper.GetBytesFromByteBuffer(buffer);
            ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(channel, LBA, LBCount, true);
            ATAResultWithData result = badEmulatorResult.IsOK() ?
                    channel.ReadSectors(this, LBA, LBCount, bytes, timeout) :
                    badEmulatorResult;
            if (result.Result() == ataOk)
            {
                buffer.position(0);
                buffer.put(bytes, 0, LBCount * 512);
                return okStatus;
            }
            // Both ready and data-request timeouts map to the same timeout code; every other
            // failure, including a DarthVader result, becomes 81.
            if (result.Result() == ataRDYTimeout || result.Result() == ataDRQTimeout)
                return 65617;
            return 81;
        }
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        IDEBridgeChannel channel = IDEBridgeChannel();
        // useDMA is always true, so every write takes the RunBotCommand path. The method takes no
        // timeout, so the write uses a fixed 40000.
        boolean useDMA = true;
        int okStatus = 80;
        if (useDMA)
        {
            byte[] CBW = new byte[16];
            CBW[0] = (byte) 0x2A;  // SCSI WRITE(10)
            CBW[1] = (byte) 0x00;
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) (LBA >> 16 & 0xff);
            CBW[4] = (byte) (LBA >> 8 & 0xff);
            CBW[5] = (byte) (LBA & 0xff);
            CBW[6] = 0;
            CBW[7] = (byte) (LBCount >> 8);
            CBW[8] = (byte) (LBCount & 0xff);
            CBW[9] = 0;
            Result badEmulatorResult = DarthVader.GetDestructionStatus(channel, LBA, LBCount, true);
            if (!badEmulatorResult.OK())
            {
                ReadStatusImmediate();
                return badEmulatorResult.Timeout() ? 65617 : 81;
            }
            // Same block layout and error mapping as the DMA read, but with a 0x00 flag for data
            // going out of buffer to the device.
            BotCommandResultWithData res = channel.RunBotCommand(true, CBW, (byte) 0x00, (byte) __Location.ordinal(),
                    LBCount * 512, 10000, 40000, buffer, __Location);
            if (res.Result() == BotCommandResult.bcError)
            {
                ATAStatus status = ReadStatusImmediate();
                return status.StatusByte() | status.ErrorByte() << 8;
            }
            if (res.Result() == BotCommandResult.bcTimeout)
                return 65617;
            if (res.Result() == BotCommandResult.bcAborted)
                return 1105;
            return okStatus;
        }
        throw new UnsupportedOperationException("Writing in PIO mode is not supported");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt()
    {
        // Stays 0 when the command fails, so the shadow registers then report address 0.
        long maxAddress = 0L;
        ATAResultWithData result = FormRegisterAndReadAddress(true);
        if (result.Result() == ataOk)
        {
            // The HOB bit in the control register selects the low or high bytes of the 48-bit address
            byte alt = IDEBridgeChannel().ReadB(irAlt);
            // Bit 7 of the control register is cleared to read the three low-order address bytes
            // and then set to read the three high-order ones from the same LBA registers. The high
            // bit is left set afterwards.
            IDEBridgeChannel().WriteB(irAlt, (byte) (alt & ~0x80));
            byte lba0 = IDEBridgeChannel().ReadB(ir3);
            byte lba1 = IDEBridgeChannel().ReadB(ir4);
            byte lba2 = IDEBridgeChannel().ReadB(ir5);
            IDEBridgeChannel().WriteB(irAlt, (byte) (alt | 0x80));
            byte lba3 = IDEBridgeChannel().ReadB(ir3);
            byte lba4 = IDEBridgeChannel().ReadB(ir4);
            byte lba5 = IDEBridgeChannel().ReadB(ir5);
            // Example: bytes AF 6D 70 74 00 00 give 0x74706DAF, which is 1953525167.
            maxAddress = LBA48FromBytes(lba0, lba1, lba2, lba3, lba4, lba5);
        }
        result.SetShadowRegisters(0, maxAddress, 0, (byte) 0);
        return result;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress()
    {
        long maxAddress = 0L;
        ATAResultWithData result = FormRegisterAndReadAddress(false);
        if (result.Result() == ataOk)
        {
            byte lba0 = IDEBridgeChannel().ReadB(ir3);
            byte lba1 = IDEBridgeChannel().ReadB(ir4);
            byte lba2 = IDEBridgeChannel().ReadB(ir5);
            byte lba3 = IDEBridgeChannel().ReadB(ir6);
            maxAddress = LBA28FromBytes(lba0, lba1, lba2, lba3);
        }
        result.SetShadowRegisters(0, maxAddress, 0, (byte) 0);
        return result;
    }

    private ATAResultWithData FormRegisterAndReadAddress(boolean isLBA48)
    {
        ATARegisters regs = new ATARegisters();
        // Device register: 224 (0xE0) selects LBA mode on the master, 240 (0xF0) on the other
        // position.
        regs.Set(ir6, Location() == ATADeviceLocation.dlMaster ? 224 : 240);
        // 0x27 is READ NATIVE MAX ADDRESS EXT and 0xF8 is READ NATIVE MAX ADDRESS; neither moves
        // data, so no buffer is passed.
        regs.Set(ir7, isLBA48 ? (byte) 0x27 : (byte) 0xf8);
        return IDEBridgeChannel().ProcessATACommand(regs, null, ddNone, 20000, 0);
    }

    private static long LBA48FromBytes(byte lba0, byte lba1, byte lba2, byte lba3, byte lba4, byte lba5)
    {
        // Assembles little-endian; the 0xffL masks stop sign extension, so a byte of 0xFF adds 255
        // rather than -1, and shifts past 31 bits stay in long.
        return (lba0 & 0xffL) + ((lba1 & 0xffL) << 8) + ((lba2 & 0xffL) << 16) + ((lba3 & 0xffL) << 24) +
                ((lba4 & 0xffL) << 32) + ((lba5 & 0xffL) << 40);
    }

    private static long LBA28FromBytes(byte lba0, byte lba1, byte lba2, byte lba3)
    {
        // Only the low nibble of the device register carries address bits 24 to 27, because its
        // upper bits hold the LBA and drive-select flags; for example, 0xE7 adds 7 shifted left by
        // 24. The result is at most 0x0FFFFFFF, so int arithmetic cannot overflow.
        return (lba0 & 0xff) + ((lba1 & 0xff) << 8) + ((lba2 & 0xff) << 16) + ((lba3 & 15) << 24);
    }

    @Override
    public String GetInformationId()
    {
        return "IDE " + __Location.name();
    }

    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
    {
        // The shadow registers are overwritten with the requested LBA and count whatever the base
        // call returned.
        ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
        res.SetShadowRegisters(0, LBA, sectorCount, (byte) 0);
        return res;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Throws NullPointerException on null; any other argument already has the declared type,
        // so the result is always true.
        Preconditions.checkNotNull(command);
        return  command instanceof ReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        Preconditions.checkNotNull(command);
        return  command instanceof WriteSectorsCommand;
    }

    @Override
    public ATAResultWithData SetMaxAddress(long lba)
    {
        ATAResultWithData result;
        if (LBA48Supported())
            result = SetMaxAddressLBA48(lba);
        else
            result = SetMaxAddressLBA28(lba);
        return result;
    }

    private ATAResultWithData SetMaxAddressLBA48(long lba)
    {
        ATARegisters regHigh = new ATARegisters();
        ATARegisters regLow = new ATARegisters();
        // ATA requires a read native max command right before a set max command; the read's result
        // is discarded.
        ReadNativeMaxAddressExt();
        HDDChannel.PutLBA48ToRegistersHi(regHigh, lba);
        HDDChannel.PutLBA48ToRegistersLo(regLow, lba);
        regLow.Set(ir2, 1);
        // 0x37 is SET MAX ADDRESS EXT, and it is sent with the low-order registers, which
        // ProcessATACommand48 sends last.
        regLow.Set(ir7, (byte) 0x37);
        return ProcessATACommand48(regLow, regHigh, null, ddNone, 20000, 0);
    }

    private ATAResultWithData SetMaxAddressLBA28(long lba)
    {
        ATARegisters regs = new ATARegisters();
        ReadNativeMaxAddress();
        HDDChannel.PutLBA28ToRegisters(regs, lba);
        regs.Set(ir2, 1);
        // 0xF9 is SET MAX ADDRESS, sent in a single task file.
        regs.Set(ir7, (byte) 0xf9);
        return __Channel.ProcessATACommand(regs, null, ddNone, 20000, 0);
    }

    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data,
            DataDirection direction, int timeout, int transferSize)
    {
        Preconditions.checkNotNull(direction);

        Preconditions.checkArgument(timeout >= 0);
        Preconditions.checkArgument(transferSize >= 0);

        // Writes must come with a buffer and a positive size, and any buffer must hold at least
        // transferSize bytes.
        if(direction == ddOut)
        {
            Preconditions.checkArgument(data != null);
            Preconditions.checkArgument(transferSize > 0);
        }

        if(data != null)
        {
            Preconditions.checkArgument(data.length >= transferSize);
        }

        // The high-order registers go first as a separate no-data command; the device must report
        // ready before the low-order registers carrying the command byte are sent. Both channel
        // calls pass no data and a fixed 20000, so the timeout argument only goes into the error
        // result built when WaitRDY returns ataERR.
        ATAResultWithData resHight = IDEBridgeChannel().ProcessATACommand(regsHi, null, ddNone, 20000, 0);
        if (!resHight.IsOK())
            return resHight;
        if (WaitRDY(20000) == ataERR)
            return new ATAResultWithData(ataERR, timeout);
        return IDEBridgeChannel().ProcessATACommand(regsLo, null, ddNone, 20000, 0);
    }

    @Override
    public Result ReadDeviceConfigurationOverlay()
    {
        ATARegisters reg = new ATARegisters();
        // 0xB1 is DEVICE CONFIGURATION, and feature 0xC2 is its IDENTIFY subcommand, which returns
        // one 512-byte sector.
        reg.Set(ir1, 0xc2);
        reg.Set(ir6, 0xa0);
        reg.Set(ir7, (byte) 0xb1);
        return ProccesATACommandWithBytesResult(reg, 512);
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
    {
        Preconditions.checkNotNull(dco);
        // Byte 510 is the 0xA5 signature and byte 511 is set so that all 512 bytes sum to zero
        // modulo 256. Example: if bytes 0 to 510 sum to 0x37, the checksum is 0xC9, and 0x37 +
        // 0xC9 = 0x100. This changes the caller's dco data in place.
        dco.Data()[510] = (byte) 0xA5;
        byte checksum = 0;
        for (int i = 0; i < 511; i++)
            checksum += dco.Data()[i];
        dco.Data()[511] = (byte) ((byte) ~checksum + 1);
        ATARegisters reg = new ATARegisters();
        // Feature 0xC3 is the DEVICE CONFIGURATION SET subcommand, which sends the sector just
        // prepared.
        reg.Set(ir1, 0xc3);
        reg.Set(ir6, 0xa0);
        reg.Set(ir7, (byte) 0xb1);
        ATAResultWithData result = __Channel.ProcessATACommand(reg, dco.Data(), ddOut, 20000, 512);
        return new Result(Helper.ConvertToDiskResultWithData(result));
    }

    public Result SwitchSmart(boolean switchSmart)
    {
        ATARegisters reg = new ATARegisters();
        // 0xB0 is SMART; feature 0xD8 enables and 0xD9 disables SMART operations. The 0x4F and
        // 0xC2 values in the LBA mid and high registers are the signature the SMART command
        // requires.
        reg.Set(ir1, switchSmart ? 0xd8 : 0xd9);
        reg.Set(ir2, 0);
        reg.Set(ir3, 0);
        reg.Set(ir4, 0x4F);
        reg.Set(ir5, 0xc2);
        reg.Set(ir7, (byte) 0xb0);
        ATAResultWithData result = __Channel.ProcessATACommand(reg, null, ddNone, 20000, 0);
        return new Result(Helper.ConvertToDiskResultWithData(result));
    }

    @Override
    public Result RestoreDeviceConfigurationOverlay()
    {
        ATARegisters reg = new ATARegisters();
        // Feature 0xC0 is the DEVICE CONFIGURATION RESTORE subcommand; it moves no data.
        reg.Set(ir1, 0xc0);
        reg.Set(ir2, 0);
        reg.Set(ir3, 0);
        reg.Set(ir4, 0);
        reg.Set(ir5, 0);
        reg.Set(ir7, (byte) 0xb1);
        ATAResultWithData result = __Channel.ProcessATACommand(reg, null, ddNone, 20000, 0);
        return new Result(Helper.ConvertToDiskResultWithData(result));
    }

    public Result ReadSmartFeatureReadData()
    {
        ATARegisters reg = new ATARegisters();
        // Feature 0xD0 reads the 512-byte SMART attribute data page.
        reg.Set(ir1, 0xd0);
        reg.Set(ir2, 0);
        reg.Set(ir3, 0);
        reg.Set(ir4, 0x4f);
        reg.Set(ir5, 0xc2);
        reg.Set(ir7, (byte) 0xb0);
        return ProccesATACommandWithBytesResult(reg, 512);
    }

    public Result ReadSmartFeatureThreshold()
    {
        ATARegisters reg = new ATARegisters();
        // Feature 0xD1 reads the 512-byte SMART threshold page, which SmartAttributeThreshold and
        // the table builders parse.
        reg.Set(ir1, 0xd1);
        reg.Set(ir2, 0);
        reg.Set(ir3, 0);
        reg.Set(ir4, 0x4f);
        reg.Set(ir5, 0xc2);
        reg.Set(ir7, (byte) 0xb0);
        return ProccesATACommandWithBytesResult(reg, 512);
    }

    public final Result SmartAttributeValue(long attributeId)
    {
        // SMART is enabled only if SmartSupported() reports false, and it is disabled again only
        // if SmartSupported() is still false after the read.
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        Result r = SmartProccesor.SmartAttributeValue(ReadSmartFeatureReadData().Bytes(), attributeId);
        if (!SmartSupported())
            SwitchSmart(false);
        return r;
    }

    public final Result SmartAttributeWorst(long attributeId)
    {
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        Result r = SmartProccesor.SmartAttributeWorst(ReadSmartFeatureReadData().Bytes(), attributeId);
        if (!SmartSupported())
            SwitchSmart(false);
        return r;
    }

    public final Result SmartAttributeRaw(long attributeId)
    {
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        Result r = SmartProccesor.SmartAttributeRaw(ReadSmartFeatureReadData().Bytes(), attributeId);
        if (!SmartSupported())
            SwitchSmart(false);
        return r;
    }

    public final Result SmartAttributeThreshold(long attributeId)
    {
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        Result r = SmartProccesor.SmartAttributeThreshold(ReadSmartFeatureThreshold().Bytes(), attributeId);
        if (!SmartSupported())
            SwitchSmart(false);
        return r;
    }

    public final Result SmartTable()
    {
        // Two pages are read here, data and then thresholds, and both are read while SMART is
        // switched on.
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        Result r = SmartProccesor.SmartTable(this, ReadSmartFeatureReadData().Bytes(),
                ReadSmartFeatureThreshold().Bytes());
        if (!SmartSupported())
            SwitchSmart(false);
        return r;
    }

    public final SmartTableHolder GetSmartTableHolder()
    {
        // Unlike the attribute readers, this one disables SMART based on the flag saved before the
        // read rather than on a fresh SmartSupported() call.
        boolean smartSupported = SmartSupported();
        if (!smartSupported)
            SwitchSmart(true);
        SmartTableHolder tableHolder = SmartProccesor.GetSmartTableHolder(ReadSmartFeatureReadData().Bytes(),
                ReadSmartFeatureThreshold().Bytes());
        if (!smartSupported)
            SwitchSmart(false);
        return tableHolder;
    }
}
