package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A direct buffer with the size of the data it holds. The copies work on absolute indexes and
 * leave position and limit alone.
 */
public class CopyBuffer {
    private final ByteBuffer __Buffer;
    private int __Size;

    public CopyBuffer(int capacity) {
        __Buffer = ByteBuffer.allocateDirect(capacity);
        __Size = capacity;
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public int Size() {
        return __Size;
    }

    public void SetSize(int size) {
        __Size = size;
    }

    public void CopyWithTargetOffset(CopyBuffer target, int targetOffset, int size) {
        target.__Buffer.put(targetOffset, __Buffer, 0, size);
    }

    public void ShiftData(int offset, int size) {
        __Buffer.put(0, __Buffer, offset, size);
    }
}
