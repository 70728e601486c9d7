/*
 * Keeps one process-wide pool of copy buffers. Allocate reuses a freed buffer or makes a new one,
 * and records its owner by object identity. Free hands the buffer back to the pool. Both methods
 * are synchronized on the single instance.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Pool of 2097152-byte buffers, made as they are first needed. Freeing a buffer that is not
 * handed out does nothing.
 */
public final class CopyBufferManager {
    public static final int BUFFER_SIZE = 2097152;
    public static final int POOL_SIZE = 16;
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final Deque<CopyBuffer> __Free = new ArrayDeque<>();
    private final Map<CopyBuffer, Object> __Owners = new IdentityHashMap<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate(Object owner) throws CopyBufferAllocationException {
        // A new buffer is made only when none is free, so at most 16 ever exist.
        if (__Free.isEmpty() && __Owners.size() == POOL_SIZE)
            throw new CopyBufferAllocationException("All " + POOL_SIZE + " copy buffers are in use");
        CopyBuffer buffer = __Free.isEmpty() ? new CopyBuffer(BUFFER_SIZE) : __Free.pop();
        // A reused buffer gets back its full limit and size, whatever its last user left.
        buffer.Buffer().clear();
        buffer.SetSize(BUFFER_SIZE);
        __Owners.put(buffer, owner);
        return buffer;
    }

    public synchronized void Free(CopyBuffer buffer) {
        if (__Owners.remove(buffer) != null)
            __Free.push(buffer);
    }
}
