package DalmeTix.Emulators;

import DalmeTix.ATAChannel;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

/**
 * Emulates destroyed sectors so that the error paths can be run. The system property
 * DalmeTix.DarthVader lists LBA ranges "first-last", comma separated; a trailing 't' makes a range
 * time out. A request that touches a range fails, any other is OK.
 */
public final class DarthVader {
    public static final String PROPERTY = "DalmeTix.DarthVader";

    private DarthVader() {
    }

    public static ATAResultWithData GetDestructionATAStatus(ATAChannel channel, long lba, int count, boolean read) {
        for (String range : System.getProperty(PROPERTY, "").split(",")) {
            if (range.isBlank())
                continue;
            final boolean timeout = range.endsWith("t");
            final String[] bounds = range.replace("t", "").trim().split("-");
            if (lba <= Long.parseLong(bounds[1]) && lba + count > Long.parseLong(bounds[0]))
                return new ATAResultWithData(timeout ? ATAResult.ataDRQTimeout : ATAResult.ataERR, 0);
        }
        return new ATAResultWithData(ATAResult.ataOk, 0);
    }

    public static Result GetDestructionStatus(ATAChannel channel, long lba, int count, boolean read) {
        return new Result(Helper.ConvertToDiskResultWithData(GetDestructionATAStatus(channel, lba, count, read)));
    }
}
