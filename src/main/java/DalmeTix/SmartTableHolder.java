package DalmeTix;

import java.util.List;

/**
 * SMART attributes, a row each: id, value, worst, raw, threshold.
 */
public class SmartTableHolder {
    private final List<long[]> __Rows;

    SmartTableHolder(List<long[]> rows) {
        __Rows = rows;
    }

    public List<long[]> Rows() {
        return __Rows;
    }
}
