/*
 * Outcome of an operation: an error flag plus a message.
 */
package umsp.hfes.client;

public interface IResult {
    boolean error();

    String message();
}
