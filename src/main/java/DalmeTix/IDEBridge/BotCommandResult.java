/*
 * Outcome of a bulk-only transport command: success, error, timeout or abort.
 */
package DalmeTix.IDEBridge;

public enum BotCommandResult {
    bcOk,
    bcError,
    bcTimeout,
    bcAborted
}
