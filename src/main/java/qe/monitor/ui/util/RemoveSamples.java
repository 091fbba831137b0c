/*
 * Declares a public class with no members of its own.
 */
package qe.monitor.ui.util;

public class RemoveSamples {
}
