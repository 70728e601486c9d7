/*
 * Drives one ATA device through its task-file registers. ProcessATACommand writes the Set
 * registers and then the command, polls WaitRDY, moves the data and reads the output registers
 * back. RunLBACommand builds the register sets for an LBA command on top of it. Each channel also
 * takes a unique index from a counter shared by all channels.
 */
package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static DalmeTix.Enums.IDERegister.*;

public class ATAChannel {
    /**
     * Atomic so that channels made on different threads get distinct unique indexes.
     */
    private static final AtomicInteger __ChannelCount = new AtomicInteger();
    protected final ATADevice __Device;
    private final int __Index;
    private final int __UniqueIndex;
    private final boolean __IsTarget;

    /**
     * index counts the channels of one kind; the unique index counts all channels made.
     */
    protected ATAChannel(ATADevice device, int index, boolean isTarget) {
        __Device = device;
        __Index = index;
        __IsTarget = isTarget;
        __UniqueIndex = __ChannelCount.getAndIncrement();
    }

    /**
     * Writes the registers that were Set, then the command if ir7 was Set, then moves the data.
     * The result carries the device's output registers as shadow registers.
     */
    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction, int timeout, int transferSize) {
        final Stopwatch sw = Stopwatch.createStarted();
        // ir7 is skipped here so that the command is written only after all its parameters.
        for (IDERegister register : IDERegister.values()) {
            if (register != ir7 && registers.__Values[register.ordinal()] != null)
                WriteB(register, registers.__Values[register.ordinal()].byteValue());
        }
        // Without a command only the register writes happen; RunLBACommand relies on this for the
        // HOB bytes.
        if (registers.__Values[ir7.ordinal()] == null)
            return new ATAResultWithData(ATAResult.ataOk, sw.elapsed(TimeUnit.MILLISECONDS));

        WriteB(ir7, registers.__Values[ir7.ordinal()].byteValue());
        final ATAResult state = WaitRDY(timeout);
        // Data moves only when the drive became ready without error, and only then is transferSize
        // counted as moved.
        if (state == ATAResult.ataOk && direction != DataDirection.ddNone)
            __Device.Transfer(data, transferSize, direction == DataDirection.ddIn);
        ATAResultWithData result = new ATAResultWithData(state, sw.elapsed(TimeUnit.MILLISECONDS),
                state == ATAResult.ataOk ? transferSize : 0, data);
        // Setting bit 0x80 of irAlt selects the HOB bytes: ir3-ir5 give LBA bits 24-47 and ir2 the
        // count's high byte. Clearing the bit gives the low bytes. Example: HOB ir3 0x01 and low
        // ir3 0x02 give LBA 0x01000002.
        WriteB(irAlt, (byte) 0x80);
        long lba = (long) Helper.ToUByte(ReadB(ir3)) << 24 | (long) Helper.ToUByte(ReadB(ir4)) << 32
                | (long) Helper.ToUByte(ReadB(ir5)) << 40;
        int count = Helper.ToUByte(ReadB(ir2)) << 8;
        WriteB(irAlt, (byte) 0);
        lba |= Helper.ToUByte(ReadB(ir3)) | Helper.ToUByte(ReadB(ir4)) << 8 | Helper.ToUByte(ReadB(ir5)) << 16;
        result.SetShadowRegisters(Helper.ToUByte(ReadB(ir1)), lba, count | Helper.ToUByte(ReadB(ir2)), ReadB(ir6));
        return result;
    }

    /**
     * One command with its LBA and count, in two register writes (HOB bytes first) unless the
     * opcode is a 28-bit one.
     */
    protected ATAResultWithData RunLBACommand(byte command, int feature, long lba, int count, byte[] data,
            DataDirection direction, int transferSize, int timeout) {
        ATARegisters registers = new ATARegisters();
        // An LBA28 opcode needs one register set. Any other opcode writes the high bytes first,
        // because the device keeps the previous value of ir1-ir5 as the HOB byte.
        if (ATACommands.IsLba28(command)) {
            HDDChannel.PutLBA28ToRegisters(registers, lba);
        } else {
            ATARegisters high = new ATARegisters();
            HDDChannel.PutLBA48ToRegistersHi(high, lba);
            // Set keeps the int, but WriteB sends only its low byte: count 0x0102 writes 0x01 here
            // and 0x02 below.
            high.Set(ir1, feature >> 8);
            high.Set(ir2, count >> 8);
            ProcessATACommand(high, null, DataDirection.ddNone, timeout, 0);
            HDDChannel.PutLBA48ToRegistersLo(registers, lba);
        }
        registers.Set(ir1, feature);
        registers.Set(ir2, count);
        registers.Set(ir7, command);
        return ProcessATACommand(registers, data, direction, timeout, transferSize);
    }

    /**
     * Waits until the drive is not busy and ready: ataERR when its ERR bit is then set.
     */
    ATAResult WaitRDY(int timeout) {
        final long end = System.currentTimeMillis() + timeout;
        int status;
        // Status & 0xc0 equals 0x40 only with bit 0x80 clear and 0x40 set; the loop polls every 1
        // ms until then or until the deadline passes.
        while (((status = ReadB(ir7)) & 0xc0) != 0x40) {
            if (System.currentTimeMillis() > end)
                return ATAResult.ataRDYTimeout;
            Helper.ThreadSleep(1);
        }
        // Bit 0 of the final status is the ERR bit.
        return (status & 1) != 0 ? ATAResult.ataERR : ATAResult.ataOk;
    }

    public ATAStatus State() {
        return ATAStatus.Create(ReadB(ir7), ReadB(ir1));
    }

    public byte ReadB(IDERegister register) {
        return __Device.Read(register);
    }

    public void WriteB(IDERegister register, byte value) {
        __Device.Write(register, value);
    }

    public boolean IsTarget() {
        return __IsTarget;
    }

    public int Index() {
        return __Index;
    }

    public int UniqueIndex() {
        return __UniqueIndex;
    }
}
