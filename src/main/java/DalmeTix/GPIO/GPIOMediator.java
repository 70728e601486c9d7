/*
 * Reads and sets power lines through each line's text file gpio<N>/value, under the folder the
 * DalmeTix.GPIO system property names, else /sys/class/gpio. A line reads as on only when its
 * trimmed text is "1", and writes put "1" or "0". I/O errors are logged and never thrown, so an
 * unreadable line reads as off.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Power lines as Linux exposes them: gpio[N]/value, "1" when on, under /sys/class/gpio or the
 * folder that the system property DalmeTix.GPIO names.
 */
public final class GPIOMediator {
    public static final String PROPERTY = "DalmeTix.GPIO";
    public static final int SOURCE_DEVICE_LINE = 0;
    private static final GPIOMediator __Instance = new GPIOMediator();

    public static GPIOMediator Instance() {
        return __Instance;
    }

    private static Path ValueFile(int line) {
        // The property is looked up on every call, so setting it after the shared instance exists
        // still redirects later reads and writes.
        return Path.of(System.getProperty(PROPERTY, "/sys/class/gpio"), "gpio" + line, "value");
    }

    public boolean DevicePower(int line) {
        try {
            return Files.readString(ValueFile(line)).trim().equals("1");
        } catch (IOException e) {
            AtolaLogger.Write(e);
            return false;
        }
    }

    public boolean SourceDevicePower() {
        return DevicePower(SOURCE_DEVICE_LINE);
    }

    public void SetPower(int line, boolean value) {
        try {
            Files.writeString(ValueFile(line), value ? "1" : "0");
        } catch (IOException e) {
            AtolaLogger.Write(e);
        }
    }
}
