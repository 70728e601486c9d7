/*
 * Matches each 512-byte block of a copy buffer against signatures in the native library on a pool
 * thread, then records the matches by logical block address. BeginCalculateSignatures submits the
 * match task, which writes into a shared scratch array. WaitApplySignatures waits for that task
 * and copies its matches into a concurrent LBA-to-signature map, while also counting hits per
 * signature. Since only the latest task is kept and the scratch array is shared, each Begin is
 * paired with a Wait before the next Begin. FlushResults drains the map in batches.
 */
package DataMining;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SignatureFinder {
    public static int MAX_FLUSH_BATCH_SIZE = 150000;
    private static final int SIGNATURE_COUNT_LIMIT = 1000000;
    private class SignaturesFindResult {
        public SignaturesFindResult(boolean mapEmpty, long lba, long lbCount) {
            MapEmpty = mapEmpty;
            Lba = lba;
            LbCount = lbCount;
        }
        public boolean MapEmpty = true;
        public long Lba;
        public long LbCount;
        }

    /**
     * One signature id per 512-byte block of the current buffer, with -1 meaning no accepted
     * match; 4096 slots cover 2 MiB, so buffers must not exceed that.
     */
    private final int[] __TemporaryLbaToSignatureId = new int[4*1024]; // offset in 512 blocks for buffer of size 2 mib

    private Future<SignaturesFindResult> __ResultTask;
    private final Map<Long, Integer> __LbaToSignatureIdMap;
    private final Map<Integer, Integer> __SignatureIdToCountMap;
    private final ExecutorService __Pool;

    public SignatureFinder(byte[] signatureTree, ExecutorService pool) {
        if (signatureTree == null)
            throw new IllegalArgumentException("signatureTree");
        __Pool = pool;
        __LbaToSignatureIdMap = Maps.newConcurrentMap();
        __SignatureIdToCountMap = Maps.newConcurrentMap();
        Native.Initialize(signatureTree);
    }

    /**
     * Counts hits per signature id; BeginCalculateSignatures reads these counts to stop accepting
     * signatures seen more than SIGNATURE_COUNT_LIMIT times.
     */
    private void UpdateOptimizationStats(int signatureId) {
        var count = __SignatureIdToCountMap.get(signatureId);
        if (count == null) {
            __SignatureIdToCountMap.put(signatureId, 1);
        } else {
            __SignatureIdToCountMap.put(signatureId, count + 1);
        }
    }

    public void BeginCalculateSignatures(final CopyBuffer copyBuffer, final long LBA) {
        Preconditions.checkArgument(copyBuffer != null);
        __ResultTask = __Pool.submit(new Callable<SignaturesFindResult>() {
            @Override
            public SignaturesFindResult call() throws Exception {
                // Resets every slot so that ids from the previous buffer are not applied again.
                Arrays.fill(__TemporaryLbaToSignatureId, -1);
                boolean mapEmpty = true;
                // A trailing partial block still counts: a 1000-byte buffer gives ceil(1000/512.0)
                // = 2 blocks.
                long lbCount = (int) Math.ceil((float)copyBuffer.Size() / 512);
                for (int i = 0; i < copyBuffer.Size(); i += 512) {
                    // the buffer is only passed along with the first block
                    ByteBuffer buffer = (i == 0) ? copyBuffer.Buffer() : null;
                    int signatureId = Native.MatchSignature(buffer, i);
                    Integer foundCount = __SignatureIdToCountMap.get(signatureId);
                    // A negative id means no match. A signature whose count is already above the
                    // limit leaves its slot at -1.
                    if (signatureId >= 0 && (foundCount == null || foundCount <= SIGNATURE_COUNT_LIMIT)) {
                        __TemporaryLbaToSignatureId[i / 512] = signatureId;
                        mapEmpty = false;
                    }
                }

                return new SignaturesFindResult(mapEmpty, LBA, lbCount);
            }
        });
    }

    /**
     * LBA is narrowed to int for the native matcher, and its int result is widened to long.
     */
    public long FindEncryptedSignatures(final CopyBuffer copyBuffer, final long LBA) {
        Preconditions.checkArgument(copyBuffer != null);
        return Native.MatchEncryptedVolumeSignature(copyBuffer.Buffer(), (int) LBA);
    }

    public void WaitApplySignatures() throws InterruptedException, ExecutionException {
        // No task has been submitted yet, so there is nothing to apply.
        if (__ResultTask == null) {
            return;
        }

        // Blocks until matching finishes; an exception inside the task surfaces here as
        // ExecutionException.
        SignaturesFindResult result = __ResultTask.get();
        if (result.MapEmpty)
            return;

        // Slot i maps to LBA result.Lba + i; for example, Lba 100 with a match in slot 3 records
        // LBA 103.
        for (int i = 0; i < result.LbCount; i++) {
            if (__TemporaryLbaToSignatureId[i] >= 0) {
                int signature = __TemporaryLbaToSignatureId[i];
                __LbaToSignatureIdMap.put(result.Lba + i, signature);
                UpdateOptimizationStats(signature);
            }
        }
    }

    /**
     * Removes and returns at most MAX_FLUSH_BATCH_SIZE entries in map iteration order; the rest
     * stay for later calls.
     */
    public Map<Long, Integer> FlushResults() {
        int flushSize = Math.min(MAX_FLUSH_BATCH_SIZE, __LbaToSignatureIdMap.size());
        Map<Long, Integer> result = new HashMap<Long, Integer>(flushSize);
        int addedCount = 0;
        for (long lba : __LbaToSignatureIdMap.keySet()) {
            if (addedCount >= flushSize)
                break;
            // Removing keys while iterating is permitted because the map is concurrent.
            int signatureId = __LbaToSignatureIdMap.remove(lba);
            result.put(lba, signatureId);
            addedCount++;
        }
        return result;
    }
}
