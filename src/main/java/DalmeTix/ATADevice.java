package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * The drive that a channel drives. Writing ir1-ir5 keeps the previous value as the HOB byte, bit
 * 0x80 of irAlt selects the HOB bytes for reads, and writing ir7 runs the command.
 */
public interface ATADevice {
    byte Read(IDERegister register);

    void Write(IDERegister register, byte value);

    /** Moves the data of the last command: size bytes out of the drive into data, or back. */
    void Transfer(byte[] data, int size, boolean in);

    /** Runs a SCSI command block through the USB bridge; false leaves status and error set. */
    boolean RunScsi(byte[] cdb, byte[] data);
}
