/*
 * Carries a bulk-only command's outcome, fixed at construction and read back through Result.
 */
package DalmeTix.IDEBridge;

public class BotCommandResultWithData {
    private final BotCommandResult __Result;

    public BotCommandResultWithData(BotCommandResult result) {
        __Result = result;
    }

    public BotCommandResult Result() {
        return __Result;
    }
}
