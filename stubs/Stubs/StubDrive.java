package Stubs;

import DalmeTix.ATADevice;
import DalmeTix.Enums.IDERegister;

import java.util.Arrays;

/**
 * Stand-in for a real ATA drive and the USB-IDE bridge in front of it, which these machines lack:
 * an in-memory drive of a given number of sectors that runs the commands the disks issue. Status
 * 0x50 on success; 0x51 with ABRT for any other command and with IDNF past the max address.
 */
public class StubDrive implements ATADevice {
    private final byte[] __Sectors;
    private final byte[] __Registers = new byte[9];
    private final byte[] __Hob = new byte[9];
    private final byte[] __Dco = new byte[512];
    private final String __Model;
    private final String __Serial;
    private final boolean __LBA48;
    private final long[][] __Attributes;
    private boolean __Smart;
    private boolean __HobSelected;
    private long __MaxSectors;
    private byte __Status = 0x50;
    private byte __Error;
    private byte[] __Target;
    private int __TargetOffset;

    /**
     * Each attribute is {id, value, worst, raw, threshold}.
     */
    public StubDrive(String model, String serial, int sectors, boolean lba48, boolean smart, long[]... attributes) {
        __Sectors = new byte[sectors * 512];
        __MaxSectors = sectors;
        __Model = model;
        __Serial = serial;
        __LBA48 = lba48;
        __Smart = smart;
        __Attributes = attributes;
        RestoreDco();
    }

    @Override
    public byte Read(IDERegister register) {
        final int i = register.ordinal();
        switch (register) {
            case ir1:
                return __Error;
            case ir7: case irAlt:
                return __Status;
            default:
                return __HobSelected && i >= 2 && i <= 5 ? __Hob[i] : __Registers[i];
        }
    }

    @Override
    public void Write(IDERegister register, byte value) {
        final int i = register.ordinal();
        if (register == IDERegister.irAlt) {
            __HobSelected = (value & 0x80) != 0;
        } else if (register == IDERegister.ir7) {
            Run(value & 0xff);
        } else {
            __Hob[i] = __Registers[i];
            __Registers[i] = value;
        }
    }

    @Override
    public void Transfer(byte[] data, int size, boolean in) {
        if (in)
            System.arraycopy(__Target, __TargetOffset, data, 0, size);
        else
            System.arraycopy(data, 0, __Target, __TargetOffset, size);
    }

    /**
     * READ(10) and WRITE(10): a 32-bit LBA in bytes 2-5 and a 16-bit count in bytes 7-8.
     */
    @Override
    public boolean RunScsi(byte[] cdb, byte[] data) {
        final long lba = (cdb[2] & 0xffL) << 24 | (cdb[3] & 0xff) << 16 | (cdb[4] & 0xff) << 8 | (cdb[5] & 0xff);
        final int count = (cdb[7] & 0xff) << 8 | (cdb[8] & 0xff);
        SetStatus(0x50, 0);
        if (cdb[0] != 0x28 && cdb[0] != 0x2a)
            SetStatus(0x51, 0x04);
        else if (SelectSectors(lba, count))
            Transfer(data, count * 512, cdb[0] == 0x28);
        return __Status == 0x50;
    }

    private void Run(int command) {
        final boolean ext = Arrays.asList(0x24, 0x25, 0x34, 0x35, 0x42, 0x27, 0x37).contains(command);
        long lba = (__Registers[3] & 0xff) | (__Registers[4] & 0xff) << 8 | (__Registers[5] & 0xff) << 16;
        lba |= ext ? ((__Hob[3] & 0xffL) | (__Hob[4] & 0xff) << 8 | (__Hob[5] & 0xff) << 16) << 24 : (__Registers[6] & 0xfL) << 24;
        int count = (__Registers[2] & 0xff) | (ext ? (__Hob[2] & 0xff) << 8 : 0);
        if (count == 0)
            count = ext ? 65536 : 256;
        final int feature = __Registers[1] & 0xff;
        SetStatus(0x50, 0);
        __Target = null;
        __TargetOffset = 0;
        switch (command) {
            case 0xec:
                __Target = Identify();
                break;
            case 0x20: case 0x24: case 0xc8: case 0x25: case 0x30: case 0x34: case 0xca: case 0x35: case 0x40: case 0x42:
                SelectSectors(lba, count);
                break;
            case 0xf8: case 0x27:
                PutLba(__Sectors.length / 512 - 1);
                break;
            // Real ATA drives abort SET MAX ADDRESS unless READ NATIVE MAX ADDRESS came
            // immediately before; this stub accepts it at any time.
            case 0xf9: case 0x37:
                if (lba < __Sectors.length / 512)
                    __MaxSectors = lba + 1;
                else
                    SetStatus(0x51, 0x04);
                break;
            case 0xb1:
                if (feature == 0xc2 || feature == 0xc3)
                    __Target = feature == 0xc2 ? __Dco.clone() : __Dco;
                else if (feature == 0xc0)
                    RestoreDco();
                else
                    SetStatus(0x51, 0x04);
                break;
            // Real ATA drives abort SMART commands unless LBA mid and high hold 0x4F and 0xC2;
            // this stub ignores those registers.
            case 0xb0:
                if (feature == 0xd8 || feature == 0xd9)
                    __Smart = feature == 0xd8;
                else if (__Smart && (feature == 0xd0 || feature == 0xd1))
                    __Target = SmartSector(feature == 0xd1);
                else
                    SetStatus(0x51, 0x04);
                break;
            default:
                SetStatus(0x51, 0x04);
        }
    }

    private void SetStatus(int status, int error) {
        __Status = (byte) status;
        __Error = (byte) error;
    }

    private boolean SelectSectors(long lba, int count) {
        if (lba + count > __MaxSectors) {
            SetStatus(0x51, 0x10);
            return false;
        }
        __Target = __Sectors;
        __TargetOffset = (int) lba * 512;
        return true;
    }

    private void PutLba(long lba) {
        for (int i = 0; i < 3; i++) {
            __Registers[3 + i] = (byte) (lba >> 8 * i);
            __Hob[3 + i] = (byte) (lba >> 8 * (i + 3));
        }
        __Registers[6] = (byte) (__Registers[6] & 0xf0 | lba >> 24 & 0xf);
    }

    /**
     * Factory DCO: revision 2 in word 0 and the native max LBA in words 3-6.
     */
    private void RestoreDco() {
        Arrays.fill(__Dco, (byte) 0);
        // Real DCO identify data carries the 0xA5 signature and a checksum in word 255; this
        // factory sector leaves them zero.
        __Dco[0] = 2;
        for (int i = 0; i < 8; i++)
            __Dco[6 + i] = (byte) ((long) (__Sectors.length / 512 - 1) >> 8 * i);
    }

    private byte[] Identify() {
        // Real IDENTIFY data fills many more words, such as the addressable sector counts; this
        // stub sets only serial, model, word 83 bit 10 and word 85 bit 0.
        final byte[] data = new byte[512];
        PutString(data, 10, 20, __Serial);
        PutString(data, 27, 40, __Model);
        data[167] = (byte) (__LBA48 ? 0x04 : 0);
        data[170] = (byte) (__Smart ? 1 : 0);
        return data;
    }

    private static void PutString(byte[] data, int word, int length, String text) {
        final String padded = String.format("%-" + length + "s", text);
        for (int i = 0; i < length; i++)
            data[2 * word + (i ^ 1)] = (byte) padded.charAt(i);
    }

    private byte[] SmartSector(boolean thresholds) {
        // Real SMART data has a revision in bytes 0-1 and a checksum in byte 511; this stub leaves
        // them zero.
        final byte[] sector = new byte[512];
        for (int a = 0; a < __Attributes.length; a++) {
            final int entry = 2 + 12 * a;
            sector[entry] = (byte) __Attributes[a][0];
            if (thresholds) {
                sector[entry + 1] = (byte) __Attributes[a][4];
            } else {
                sector[entry + 3] = (byte) __Attributes[a][1];
                sector[entry + 4] = (byte) __Attributes[a][2];
                for (int i = 0; i < 6; i++)
                    sector[entry + 5 + i] = (byte) (__Attributes[a][3] >> 8 * i);
            }
        }
        return sector;
    }
}
