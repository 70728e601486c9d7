/*
 * Checked exception that Allocate throws when every pooled buffer is handed out.
 */
package Common;

public class CopyBufferAllocationException extends Exception {
    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
