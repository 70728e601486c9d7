/*
 * Disk-level outcome onto which Helper maps each ATA command result.
 */
package Common;

public enum DiskResultWithData {
    drOk,
    drError,
    drTimeout
}
