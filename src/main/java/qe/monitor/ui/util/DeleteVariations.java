/*
 * Command-line tool that parses each argument as an integer id and passes it to
 * Utils.deleteVariation, in argument order.
 */
package qe.monitor.ui.util;

import qe.monitor.ui.Utils;

public class DeleteVariations {

	public static void main(String[] args) {
		// With no arguments only the usage is printed; the loop runs zero times and the program
		// ends normally.
		if (args.length == 0) {
			System.err.println("Usage: Provide the VARIATION_ID(s) as argument.");
			System.err.println("Example: 111 112 237");
		}
		// Any failure, such as a non-numeric argument, skips the remaining ids and exits with
		// status 1; earlier ids have already been processed.
		try {
			for (int i = 0; i < args.length; i++) {
				int variationId = Integer.parseInt(args[i]);
				System.out.println("Deleting variation with id " + variationId);
				Utils.deleteVariation(variationId);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
