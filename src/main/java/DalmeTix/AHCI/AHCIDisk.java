/*
 * Drives one disk reached through an AHCIChannel by turning sector read and write, verify,
 * max-address, device configuration overlay and SMART requests into FIS commands on that channel.
 * Sector reads and writes enter through DoReadSectors and DoWriteSectors, which borrow the
 * channel's native buffer. DoReadWithResult and DoWriteWithResult then pick an ATA opcode from
 * LBA48Supported() and either issue a single FIS or, for LBA28 opcodes above 256 sectors, loop
 * over 256-sector portions that share one timeout budget. Before each data or verify command, the
 * DarthVader emulator is asked for a status, and a non-OK status is returned in place of running
 * the command. The SMART helpers enable SMART around a read when SmartSupported() is false and
 * disable it again afterwards.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SmartProccesor;
import DalmeTix.SmartTableHolder;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as its own command factory, so the read and write command objects made for it
 * are the AHCI variants that DoesCommandCorrespondToFactory accepts.
 */
public class AHCIDisk extends ATADisk {

    public static final int PRE_READ_WRITE_TIMEOUT = 5000;
    private final String __DeviceLetters;
    /**
     * A single scratch buffer per disk, sized to CopyBufferManager.BUFFER_SIZE. Every portioned
     * read reuses it to build the whole transfer before the result is copied back to the caller's
     * buffer.
     */
    private final CopyBuffer __TemporaryReadBuffer;

    public AHCIDisk(ATAChannel channel, byte[] identifyData) {
        // The device location is fixed to master for every AHCI disk, and the identify data is
        // kept for IsIdentified and the other identify-based queries.
        super(channel, ATADeviceLocation.dlMaster, -1, identifyData);
        __DeviceLetters = "";
        this.SetCommandFactory(this);
        __TemporaryReadBuffer = new CopyBuffer(CopyBufferManager.BUFFER_SIZE);
    }

    /**
     * Reads more sectors than one LBA28 command can carry by issuing up to 256 sectors per FIS and
     * advancing the LBA and byte offset after each portion. For example, 600 sectors at LBA 1000
     * become reads of 256 at 1000, 256 at 1256 and 88 at 1512, at byte offsets 0, 131072 and
     * 262144.
     */
    private ATAResultWithData ReadInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
        AHCIChannel channel = AHCIChannel();
        long lba = LBA;
        int offset = 0;
        int readSectors = 0;
        long stopwatchTime = 0;
        final int transferSize = LBCount * 512;

        // The scratch buffer is rewound and sized to the full transfer so that each portion copy
        // lands at its own offset.
        __TemporaryReadBuffer.Buffer().rewind();
        __TemporaryReadBuffer.SetSize(transferSize);
        Stopwatch sw = Stopwatch.createStarted();
        try{
            while (readSectors < LBCount){
                // The last portion takes whatever is left, for example 88 when 512 of 600 sectors
                // are already read.
                final int sectorsToRead = Math.min(256, LBCount - readSectors);
                final int portionSize = sectorsToRead * 512;
                ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.AHCIChannel(),
                        LBA, LBCount, true);

                // Each portion only gets the time left in the shared budget. With a timeout of
                // 10000 and a first portion that took 3000, the second portion runs with 7000.
                final ATAResultWithData res = badEmulatorResult.IsOK() ?
                        channel.RunFisRead(ataCommand, buffer, lba, sectorsToRead, offset, portionSize, (int)(timeout - stopwatchTime)) : badEmulatorResult;

                stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
                if (!res.IsOK())
                    return res;
                // The reported byte count comes from readSectors before it is advanced, so it
                // leaves out the portion that just finished late.
                if (stopwatchTime > timeout){
                    return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, readSectors * 512);
                }
                // Collects this portion into the scratch buffer at the same offset it occupies in
                // the caller's buffer.
                buffer.CopyWithTargetOffset(__TemporaryReadBuffer, offset, portionSize);
                lba += sectorsToRead;
                offset += sectorsToRead * 512;
                readSectors += sectorsToRead;
            }
            // Only after all portions succeed is the caller's buffer resized to the full transfer
            // and refilled from the scratch buffer starting at offset 0.
            buffer.SetSize(transferSize);
            __TemporaryReadBuffer.CopyWithTargetOffset(buffer, 0, transferSize);
            return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, transferSize);

        }
        finally{
            // Runs on every exit path, including early error and timeout returns.
            if (sw.isRunning()){
                sw.stop();
            }
        }
    }

    /**
     * Works like ReadInPortions, but the caller's data is first copied into a fresh buffer of
     * LBCount * 512 bytes. Each portion is then shifted into place and sent from that buffer,
     * sharing the same remaining-time budget.
     */
    private ATAResultWithData WriteInPortions(byte ataCommand, CopyBuffer buffer, long LBA, int LBCount, int timeout) {
        AHCIChannel channel = AHCIChannel();
        long lba = LBA;
        int offset = 0;
        int writtenSectors = 0;
        long stopwatchTime = 0;
        CopyBuffer temporaryBuffer = new CopyBuffer(LBCount * 512);
        buffer.CopyWithTargetOffset(temporaryBuffer, 0, temporaryBuffer.Buffer().capacity());

        Stopwatch sw = Stopwatch.createStarted();
        try{
            while (writtenSectors < LBCount){
                final int sectorsToWrite = Math.min(256, LBCount - writtenSectors);
                final int transferSize = sectorsToWrite * 512;

                temporaryBuffer.ShiftData(offset, transferSize);
                ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(channel,
                        LBA, LBCount, false);

                final ATAResultWithData res = badEmulatorResult.IsOK() ?
                        channel.RunFisWrite(ataCommand, temporaryBuffer, lba, sectorsToWrite, offset, transferSize, (int)(timeout - stopwatchTime)) : badEmulatorResult;

                stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);
                if (!res.IsOK())
                    return res;
                if (stopwatchTime > timeout){
                    // As with reads, the byte count leaves out the portion that completed after
                    // the deadline.
                    return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, writtenSectors * 512);
                }
                lba += sectorsToWrite;
                offset += sectorsToWrite * 512;
                writtenSectors += sectorsToWrite;
            }
            // Success always reports the full LBCount * 512 bytes.
            return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, LBCount * 512);

        }
        finally{
            if (sw.isRunning()){
                sw.stop();
            }
        }
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        return new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount) {
        // The command is created empty and configured through Set, unlike the write commands,
        // which take their data in the constructor.
        ReadSectorsCommand command = new AHCIReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
        return command;
    }

    public AHCIChannel AHCIChannel() {
        return (AHCIChannel) __Channel;
    }

    @Override
    public void Uninstall() {
        Stop();
    }

    public boolean IsIdentified() {
        // Counts as identified only with exactly 512 bytes of identify data and a non-empty model
        // and serial number.
        return __IdentifyData.length == 512 && !Model().isEmpty() && !SerialNumber().isEmpty();
    }

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return 999;
    }

    @Override
    public void Close(int deviceId) {

    }

    @Override
    public int DoReadSectors(final ByteBuffer buffer, int deviceId, final boolean LBA48Supported, final boolean useDMA, final long LBA, final int LBCount, final int timeout) {
        // The read runs inside the channel's native buffer, and the data is copied into the
        // caller's ByteBuffer before that buffer is released.
        final ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer copyBuffer) {
                final ATAResultWithData result = DoReadWithResult(copyBuffer, useDMA ? IOMode.DMA : IOMode.PIO,
                        512 * LBCount, LBA, LBCount, timeout);

                // care about buffer size
                copyBuffer.Buffer().limit(512 * LBCount);
                // put copies from the native buffer's position up to the 512 * LBCount limit and
                // advances the caller's buffer position by that many bytes.
                buffer.put(copyBuffer.Buffer());
                // restore the full limit of the native buffer
                copyBuffer.Buffer().limit(CopyBufferManager.BUFFER_SIZE);
                // Rewinding leaves the shared native buffer at position 0 for its next user.
                copyBuffer.Buffer().rewind();
                return result;
            }
        });
        // A timeout maps to 65536 and any other error to -1. Success returns the channel's current
        // status and error bytes packed by ATAStatus.
        if (result.IsTimeout()){
            return 65536;
        }
        else if (result.IsError()) {
            return -1;
        }
        else
            return ATAStatus.Create(AHCIChannel().State().StatusByte(), AHCIChannel().State().ErrorByte()).AsInt();
    }

    /**
     * Throws IllegalArgumentException unless LBCount is between 1 and 4096 and LBA is not
     * negative. The IOMode chooses between DMA and PIO opcodes.
     */
    public ATAResultWithData DoReadWithResult(CopyBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout) {
        Preconditions.checkArgument(LBCount > 0 && LBCount <= 4096);
        Preconditions.checkArgument(LBA >= 0);
        final byte ataCommand = DetermineReadCommand(mode == IOMode.DMA);

        ATAResultWithData result;
        // An LBA28 opcode carries at most 256 sectors, so larger requests are split. LBA48 opcodes
        // send the whole request in one FIS.
        if (ATACommands.IsLba28(ataCommand) && LBCount > 256)
            result = ReadInPortions(ataCommand, buffer, LBA, LBCount, timeout);
        else{
            // When the emulator reports a non-OK status, that status is returned and the device is
            // not touched.
            ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.AHCIChannel(),
                    LBA, LBCount, true);
            result = badEmulatorResult.IsOK() ? AHCIChannel().RunFisRead(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout): badEmulatorResult;
        }
        return result;

    }

    /**
     * The caller's data is written through the channel's native buffer with a fixed timeout of
     * 10000. The result maps to 0 on success, 2 on either a RDY or DRQ timeout, and 1 for any
     * other failure.
     */
    @Override
    public int DoWriteSectors(final ByteBuffer buffer, int deviceId, final boolean LBA48Supported, final long LBA, final int LBCount) {
        final ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>() {
            @Override
            public ATAResultWithData apply(CopyBuffer copyBuffer) {
                // Copies the caller's bytes from their position to their limit, then rewinds so
                // the write starts at offset 0 of the native buffer.
                copyBuffer.Buffer().put(buffer);
                copyBuffer.Buffer().rewind();
                return DoWriteWithResult(copyBuffer, 512 * LBCount, LBA, LBCount, 10000);
            }
        });

        if (result.IsOK())
            return 0;
        if (result.Result().equals(ATAResult.ataRDYTimeout) ||
                result.Result().equals(ATAResult.ataDRQTimeout))
            return 2;
        return 1;
    }

    public ATAResultWithData DoWriteWithResult(CopyBuffer buffer, int transferSize, long LBA, int LBCount, int timeout) {
        Preconditions.checkArgument(LBCount > 0 && LBCount <= 4096);
        Preconditions.checkArgument(LBA >= 0);
        // Writes always use the DMA opcode, in its LBA48 or LBA28 form.
        final byte ataCommand = DetermineWriteCommand(true);
        ATAResultWithData result;
        if (ATACommands.IsLba28(ataCommand) && LBCount > 256) // we must split by portions for lba28 addressing
        {
            result = WriteInPortions(ataCommand, buffer, LBA, LBCount, timeout);
        }
        else{
            ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.AHCIChannel(),
                    LBA, LBCount, false);
            result = badEmulatorResult.IsOK()
                    ? AHCIChannel().RunFisWrite(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout)
                    : badEmulatorResult;
        }

        return result;
    }

    public String DeviceLetters() {
        return __DeviceLetters;
    }

    /**
     * Returns the ATA opcode for the device's addressing mode: 0x25 or 0xc8 for DMA and 0x24 or
     * 0x20 for PIO, with the first of each pair used when LBA48 is supported.
     */
    public final byte DetermineReadCommand(boolean useDma) {
        if (useDma)
            return LBA48Supported() ? (byte) 0x25 : (byte) 0xc8;
        else
            return LBA48Supported() ? (byte) 0x24 : (byte) 0x20;
    }

    /**
     * Write counterpart of DetermineReadCommand: 0x35 or 0xca for DMA and 0x34 or 0x30 for PIO.
     */
    public final byte DetermineWriteCommand(boolean useDma) {
        if (useDma)
            return LBA48Supported() ? (byte) 0x35 : (byte) 0xca;
        else
            return LBA48Supported() ? (byte) 0x34 : (byte) 0x30;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return AHCIChannel().RunFis((byte) 0x27);
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        // The channel's LBA registers are read after the command and merged into the result's
        // shadow registers. Only the low nibble of ir6 is used, which gives a 28-bit value.
        ATAResultWithData result = AHCIChannel().RunFis((byte) 0xf8);
        // assemble the 28-bit address from the LBA registers
        int lba0 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir3)), lba1 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir4)),
                lba2 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir5)), lba3 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir6));
        // For example, register bytes 0x11, 0x22, 0x33 and 0xE4 give 0x11 + 0x2200 + 0x330000 +
        // 0x4000000 = 0x04332211.
        result.SetShadowRegisters(result.Feature(), lba0 + ((long)lba1 << 8) + ((long) lba2 << 16) + ((long)(lba3 & 0xf) << 24),
                result.SectorCount(), result.Device());
        return result;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        // Checked against the emulator first; a non-OK emulator status is returned without issuing
        // the verify.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel,
                lba, sectorCount, true);
        if (badEmulatorResult.IsOK()){
            return AHCIChannel().RunFis((byte) 0x40, lba, sectorCount, timeout);
        }
        return badEmulatorResult;
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        // Same as ReadVerifyLBA28, but with the LBA48 verify opcode.
        ATAResultWithData badEmulatorResult = DarthVader.GetDestructionATAStatus(this.__Channel,
                lba, sectorCount, true);
        if (badEmulatorResult.IsOK()){
            return AHCIChannel().RunFis((byte) 0x42, lba, sectorCount, timeout);
        }
        return badEmulatorResult;
    }

    @Override
    public boolean GetPowerOnChannel() {
        boolean boolResult = false;
        // A target channel reads its own GPIO power line, while any other channel reads the source
        // device power. Each is queried a second time if the first answer is false.
        if (__Channel.IsTarget()) {
            boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            if (!boolResult)
                boolResult = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
            if (!boolResult)
                return false;
        } else {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult)
                boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult)
                return false;
        }
        // Pauses briefly through Helper.ThreadSleep(1) when a read or write is in progress before
        // reporting power on.
        if (IsDiskReading() || IsDiskWriting())
            Helper.ThreadSleep(1);
        return true;
    }

    @Override
    public void SetPower(boolean value) {
        GPIOMediator.Instance().SetPower(AHCIChannel().GPIOIndex(), value);
    }

    @Override
    public String GetInformationId() {
        // Produces, for example, "AHCI 3" for channel index 3.
        return "AHCI " + Integer.toString(Channel().Index());
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        return command instanceof AHCIReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        return command instanceof AHCIWriteSectorsCommand;
    }

    @Override
    public int NativePortNumber() {
        return __Channel.UniqueIndex();
    }


    @Override
    public ATAResultWithData SetMaxAddress(long lba) {
        if (LBA48Supported()) {
            ReadNativeMaxAddressExt();
            return AHCIChannel().RunFis((byte) 0x37, lba, 1, 20000);
        }

        ReadNativeMaxAddress();
        return AHCIChannel().RunFis((byte) 0xf9, lba, 1, 20000);
    }



    @Override
    public Result ReadDeviceConfigurationOverlay() {
        CopyBuffer buffer = null;
        Result result = null;
        try {
            buffer = CopyBufferManager.Instance().Allocate(this);
            final ATAResultWithData internalResult = AHCIChannel().RunFisRead((byte) 0xb1, buffer, 0xc2, 0L, 1, 20000);
            buffer.Buffer().position(0);
            // The limit is set to 512 before slicing, so the Result sees exactly one sector.
            buffer.Buffer().limit(512);

            if (internalResult.IsError()){
                result = new Result(false);
            }
            else{
                result = new Result( Helper.ConvertToDiskResultWithData(internalResult), buffer.Buffer().slice(), 512);
                result.SetBytesResult();
            }
            return  result;
        } catch (CopyBufferAllocationException e) {
            AtolaLogger.Write(e);
            return Result.Error;
        }

        finally {
            // The borrowed buffer goes back to the manager on every path once the Result has been
            // built.
            if (buffer != null)
                CopyBufferManager.Instance().Free(buffer);
        }
    }

    @Override
    public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco) {
        Preconditions.checkNotNull(dco);

        // Byte 510 is set to 0xA5 and byte 511 to the negated sum of bytes 0 through 510, so all
        // 512 bytes sum to zero modulo 256. For example, if the first 511 bytes sum to 0x37, byte
        // 511 becomes 0xC9, and 0x37 + 0xC9 = 0x100.
        dco.Data()[510] = (byte)0xA5;
        byte checksum = 0;
        for (int i=0; i < 511; ++i)
            checksum += dco.Data()[i];
        dco.Data()[511] = (byte) ((byte)(~checksum) + 1);

        ATAResultWithData result = AHCIChannel().RunFisWrite((byte) 0xb1, dco.Data(), 0xc3, 20000);
        return new Result(Helper.ConvertToDiskResultWithData(result));
    }


    @Override
    public Result RestoreDeviceConfigurationOverlay() {

        // Issues the overlay command with no data buffer of its own and converts the channel
        // result directly.
        ATAResultWithData result = AHCIChannel().RunFis((byte) 0xb1, 0xc0, 1L, 512,20000);

        return new Result( Helper.ConvertToDiskResultWithData(result));
    }

    /**
     * Runs a data-in command with a timeout of 20000 into a fresh array of resultBufferSize bytes
     * and wraps the returned data in a new ByteBuffer of the same size.
     */
    private Result ProccesATACommandWithBytesResult(ATARegisters register, int resultBufferSize){
        byte[] buffer = new byte[resultBufferSize];

        ATAResultWithData internalResult =  AHCIChannel().ProcessATACommand(register, buffer, DataDirection.ddIn, 20000, resultBufferSize);

        Result result = new Result( Helper.ConvertToDiskResultWithData(internalResult), ByteBuffer.allocate(resultBufferSize).put(internalResult.Data()), resultBufferSize);
        return result.SetBytesResult();
    }

    /**
     * Sends a non-data SMART command, with feature 0xd8 to enable or 0xd9 to disable.
     */
    public Result SwitchSmart(boolean switchSmart) {
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, (switchSmart ? 0xd8 : 0xd9));
        reg.Set(IDERegister.ir2, 0);
        reg.Set(IDERegister.ir3, 0);
        // ATA requires 0x4F and 0xC2 in these two LBA registers for every SMART subcommand, and
        // the same values are repeated in the read methods below.
        reg.Set(IDERegister.ir4, 0x4f);
        reg.Set(IDERegister.ir5, 0xc2);
        reg.Set(IDERegister.ir7, (byte) 0xb0);

        // Sent through __Channel with no buffer and a transfer size of 0, since this subcommand
        // moves no data.
        ATAResultWithData result = __Channel.ProcessATACommand(reg, null, DataDirection.ddNone, 20000, 0);
        return new Result( Helper.ConvertToDiskResultWithData(result));

    }

    /**
     * Reads the 512-byte SMART data sector, which holds the current and worst attribute values and
     * raw counters.
     */
    public Result ReadSmartFeatureReadData() {
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, 0xd0);
        reg.Set(IDERegister.ir2, 0);
        reg.Set(IDERegister.ir3, 0);
        reg.Set(IDERegister.ir4, 0x4f);
        reg.Set(IDERegister.ir5, 0xc2);
        reg.Set(IDERegister.ir7, (byte) 0xb0);
        return ProccesATACommandWithBytesResult(reg, 512);
    }

    /**
     * Reads the 512-byte SMART threshold sector, selected by feature 0xd1.
     */
    public Result ReadSmartFeatureThreshold() {
        ATARegisters reg = new ATARegisters();
        reg.Set(IDERegister.ir1, 0xd1);
        reg.Set(IDERegister.ir2, 0);
        reg.Set(IDERegister.ir3, 0);
        reg.Set(IDERegister.ir4, 0x4f);
        reg.Set(IDERegister.ir5, 0xc2);
        reg.Set(IDERegister.ir7, (byte) 0xb0);
        return ProccesATACommandWithBytesResult(reg, 512);
    }

    /**
     * When SMART was not reported as supported, it is enabled only for this read and then disabled
     * again. The other attribute and table methods below follow the same pattern.
     */
    public final Result SmartAttributeValue(long attributeId) {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        Result r = SmartProccesor.SmartAttributeValue(ReadSmartFeatureReadData().Bytes(), attributeId);

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return r;
    }

    public final Result SmartAttributeWorst(long attributeId) {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        Result r = SmartProccesor.SmartAttributeWorst(ReadSmartFeatureReadData().Bytes(), attributeId);

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return r;
    }

    public final Result SmartAttributeRaw(long attributeId) {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        Result r = SmartProccesor.SmartAttributeRaw(ReadSmartFeatureReadData().Bytes(), attributeId);

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return r;
    }

    public final Result SmartAttributeThreshold(long attributeId) {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        // Thresholds come from the threshold sector rather than the data sector.
        Result r = SmartProccesor.SmartAttributeThreshold(ReadSmartFeatureThreshold().Bytes(), attributeId);

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return r;

    }

    public final Result SmartTable() {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        // Needs both the data and threshold sectors, so two reads happen while SMART is enabled.
        Result r = SmartProccesor.SmartTable(this, ReadSmartFeatureReadData().Bytes(),
                ReadSmartFeatureThreshold().Bytes());

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return r;

    }

    public final SmartTableHolder GetSmartTableHolder() {
        final boolean smartSupported = SmartSupported();
        if (!smartSupported) {
            SwitchSmart(true);
        }

        // Builds the holder from the same two sectors as SmartTable, inside the same enable and
        // disable bracket.
        final SmartTableHolder tableHolder = SmartProccesor.GetSmartTableHolder(ReadSmartFeatureReadData().Bytes(), ReadSmartFeatureThreshold().Bytes());

        if (!smartSupported) {
            SwitchSmart(false);
        }
        return tableHolder;

    }



}
