package DalmeTix.Enums;

/**
 * Taskfile registers: ir0 data, ir1 feature/error, ir2 sector count, ir3-ir5 LBA low/mid/high,
 * ir6 device, ir7 command/status, irAlt device control/alternate status.
 */
public enum IDERegister {
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    irAlt
}
