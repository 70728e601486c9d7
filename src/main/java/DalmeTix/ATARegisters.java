package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * Register values to write; a register that was not Set stays null and is not written.
 */
public class ATARegisters {
    final Integer[] __Values = new Integer[IDERegister.values().length];

    public void Set(IDERegister register, int value) {
        __Values[register.ordinal()] = value;
    }
}
