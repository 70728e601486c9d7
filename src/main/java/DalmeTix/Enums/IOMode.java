/*
 * How sector data moves: programmed I/O or DMA transfers.
 */
package DalmeTix.Enums;

public enum IOMode {
    PIO,
    DMA
}
