package DalmeTix.SCSI;

/**
 * The 512-byte sector of DEVICE CONFIGURATION IDENTIFY and SET.
 */
public class DeviceConfigurationIdentifySector {
    private final byte[] __Data;

    public DeviceConfigurationIdentifySector(byte[] data) {
        __Data = data;
    }

    public byte[] Data() {
        return __Data;
    }
}
