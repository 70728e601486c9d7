package Common;

import java.nio.ByteBuffer;

/**
 * Outcome of a disk job. Value() holds what the job computed: a SMART number, a table text, or
 * the bytes once SetBytesResult is called.
 */
public class Result {
    public static final Result Error = new Result(false);
    private final DiskResultWithData __Result;
    private byte[] __Bytes;
    private Object __Value;

    public Result(boolean ok) {
        this(ok ? DiskResultWithData.drOk : DiskResultWithData.drError);
    }

    public Result(DiskResultWithData result) {
        __Result = result;
    }

    public Result(DiskResultWithData result, ByteBuffer bytes, int size) {
        this(result);
        __Bytes = new byte[size];
        bytes.get(0, __Bytes);
    }

    public Result(Object value) {
        this(true);
        __Value = value;
    }

    public boolean OK() {
        return __Result == DiskResultWithData.drOk;
    }

    public boolean Timeout() {
        return __Result == DiskResultWithData.drTimeout;
    }

    public byte[] Bytes() {
        return __Bytes;
    }

    public Object Value() {
        return __Value;
    }

    public Result SetBytesResult() {
        __Value = __Bytes;
        return this;
    }
}
