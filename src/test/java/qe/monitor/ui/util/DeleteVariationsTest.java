/*
 * Fills the database with three variations, runs DeleteVariations.main with ids 111 and 237, and
 * expects only E3 left, since an empty prefix matches every label.
 */
package qe.monitor.ui.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.test.internal.performance.db.DB;
import org.junit.Test;

import qe.monitor.PerformanceDatabase;

public class DeleteVariationsTest {

	@Test
	public void deletesTheGivenVariationsAndKeepsTheOthers() throws Exception {
		PerformanceDatabase.holding(111, "B12", 112, "E3", 237, "C7");
		DeleteVariations.main(new String[] { "111", "237" });
		assertEquals(Arrays.asList("E3"), DB.queryVariations(""));
	}
}
