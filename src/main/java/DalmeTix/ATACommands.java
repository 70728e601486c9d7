package DalmeTix;

public final class ATACommands {
    private ATACommands() {
    }

    /**
     * READ/WRITE SECTORS and DMA, READ VERIFY, READ NATIVE MAX and SET MAX in their 28-bit forms.
     */
    public static boolean IsLba28(byte command) {
        switch (command & 0xff) {
            case 0x20: case 0x30: case 0x40: case 0xc8: case 0xca: case 0xf8: case 0xf9:
                return true;
            default:
                return false;
        }
    }
}
