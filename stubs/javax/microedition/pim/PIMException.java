/*
 * Stand-in for the phone's contact store (JSR-75 PIM): only what ContactLoader calls.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
