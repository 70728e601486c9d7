/*
 * Tests SignatureFinder on buffers of 512-byte blocks with strings written at chosen block starts.
 * Results map base LBA plus block index to the position of the longest matching signature in the
 * tree's argument list, where "" takes position 0. FlushResults hands them out at most
 * MAX_FLUSH_BATCH_SIZE at a time.
 */
package DataMining;

import Common.Buffers.CopyBuffer;
import Example.Example;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class SignatureFinderTest {
    private static CopyBuffer Blocks(int count, Map<Integer, String> starts) {
        CopyBuffer buffer = new CopyBuffer(count * 512);
        for (var start : starts.entrySet())
            buffer.Buffer().put(start.getKey() * 512, start.getValue().getBytes(StandardCharsets.ISO_8859_1));
        return buffer;
    }

    @Test
    void MatchingBlocksAreFlushedInBatches() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        SignatureFinder finder = new SignatureFinder(Example.SignatureTree("", "%PDF", "PK", "PK\3\4"), pool);
        finder.BeginCalculateSignatures(Blocks(8, Map.of(1, "%PDF-1.7", 4, "PK\3\4", 5, "PK\3\5", 6, "%PDX")), 100);
        finder.WaitApplySignatures();
        // The limit is static and set after the scan, so it governs only flushing: the first flush
        // gives 2 of the 3 hits and the second the rest; it is reset to 150000 at the end because
        // other tests share it.
        SignatureFinder.MAX_FLUSH_BATCH_SIZE = 2;
        Map<Long, Integer> found = new HashMap<>(finder.FlushResults());
        assertEquals(2, found.size());
        found.putAll(finder.FlushResults());
        // Block 4 matches both "PK" and "PK\3\4" and gets 3; "PK\3\5" at block 5 matches only
        // "PK", 2; "%PDX" at block 6 matches nothing.
        assertEquals(Map.of(101L, 1, 104L, 3, 105L, 2), found);
        finder.BeginCalculateSignatures(Blocks(8, Map.of(0, "PK")), 200);
        finder.WaitApplySignatures();
        // Only LBA 200 comes back, so the earlier flushes drained the first scan's results.
        assertEquals(Map.of(200L, 2), finder.FlushResults());
        SignatureFinder.MAX_FLUSH_BATCH_SIZE = 150000;
        pool.shutdown();
    }

    @Test
    void EncryptedVolumeHeadersAreFound() {
        SignatureFinder finder = new SignatureFinder(Example.SignatureTree("", "PK"), null);
        // The result is the base LBA plus the block holding the header; a changed last byte or a
        // header missing its leading bytes gives -1.
        assertEquals(1003, finder.FindEncryptedSignatures(Blocks(6, Map.of(3, "\u00ebX\u0090-FVE-FS-")), 1000));
        assertEquals(1005, finder.FindEncryptedSignatures(Blocks(6, Map.of(5, "LUKS\u00ba\u00be")), 1000));
        assertEquals(-1, finder.FindEncryptedSignatures(Blocks(6, Map.of(2, "LUKS\u00ba\u00bf", 4, "X-FVE-FS-")), 1000));
    }
}
