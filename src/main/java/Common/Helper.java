/*
 * Static helpers for byte, sleep, result and buffer conversions, and for loading native libraries.
 */
package Common;

import java.nio.ByteBuffer;

public final class Helper {
    private Helper() {
    }

    public static int ToUByte(byte value) {
        return value & 0xff;
    }

    public static void ThreadSleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets the caller still see the interrupt after the
            // sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static DiskResultWithData ConvertToDiskResultWithData(ATAResultWithData result) {
        if (result.IsOK())
            return DiskResultWithData.drOk;
        // Any outcome that is neither OK nor a timeout, such as ataERR, becomes drError.
        return result.IsTimeout() ? DiskResultWithData.drTimeout : DiskResultWithData.drError;
    }

    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.capacity()];
        // The duplicate is cleared so that all capacity bytes are copied whatever the position and
        // limit, and the caller's buffer keeps its position.
        buffer.duplicate().clear().get(bytes);
        return bytes;
    }

    /**
     * Loads lib[name] from java.library.path, where the build puts it.
     */
    public static void LoadNativeLibrary(String name) {
        System.loadLibrary(name);
    }
}
