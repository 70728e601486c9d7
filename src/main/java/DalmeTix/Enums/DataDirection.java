/*
 * Direction of a command's data phase: none, drive to host, or host to drive.
 */
package DalmeTix.Enums;

public enum DataDirection {
    ddNone,
    ddIn,
    ddOut
}
