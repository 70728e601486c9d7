/*
 * Selects which of the two drives sharing an ATA channel a command addresses.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation {
    dlMaster,
    dlSlave
}
