/*
 * Outcome of one ATA command: success, drive error, or one of two timeouts.
 */
package Common.Enums;

public enum ATAResult {
    ataOk,
    ataERR,
    ataRDYTimeout,
    ataDRQTimeout
}
