/*
 * Prints a message as one line on standard error.
 */
package deploy.sqe.drivers;

public class MsgPrinter {

	public static void printErr(String msg) {
		System.err.println(msg);
	}
}
