/*
 * Runs the web app from a temporary copy of src/main/webapp in an embedded Tomcat on a free
 * loopback port and drives its index page with HtmlUnit. The database holds five variations, and
 * the copy gets a basic report for build B11. The test checks the listed build links, the link to
 * a build's report and the comparison of two builds into arbitrary/E3_vs_C7. It then checks that
 * an existing comparison is kept and listed once.
 */
package qe.monitor.webapp.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.Test;

import qe.monitor.PerformanceDatabase;

public class ResultsWebAppTest {

	@Test
	public void listsShowsAndComparesBuildResults() throws Exception {
		// The links are expected as B10, B9, E3, C7, not in insertion order, and without the
		// R2.0.1 label.
		PerformanceDatabase.holding(1, "B9", 2, "B10", 3, "E3", 4, "C7", 5, "R2.0.1|200601");
		Path webapp = Files.createTempDirectory("webapp");
		Path source = Paths.get("src/main/webapp");
		try (var files = Files.walk(source)) {
			// Files.walk yields each directory before its contents, so directories are created as
			// empty copies first; REPLACE_EXISTING lets the root entry land on the temp directory
			// that already exists.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, webapp.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Files.createDirectories(webapp.resolve("basic"));
		Files.writeString(webapp.resolve("basic/result.properties"), "build.number=B11\nbuild.timestamp=200601011200\n");
		Files.writeString(webapp.resolve("basic/index.html"), "<html><body>basic report</body></html>");
		// Set before Tomcat starts, so the app sees the copy and the stubs directory from its
		// first request on.
		System.setProperty("webapp.dir", webapp.toString());
		System.setProperty("performance.resources", new File("stubs").getAbsolutePath() + "/");

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 takes a free port, read back from the connector after start; the address keeps
		// the server on loopback.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Derby's jars name locale jars in their manifests that Maven does not bring
		((StandardJarScanner) tomcat.addWebapp("/monitor", webapp.toString()).getJarScanner()).setScanManifest(false);
		tomcat.start();
		String index = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/monitor/faces/index.xhtml";
		try (WebClient client = new WebClient()) {
			HtmlPage page = client.getPage(index);
			// Number and timestamp from basic/result.properties are expected as one tab-separated
			// row.
			assertTrue(page.asNormalizedText().contains("B11\t200601011200"));
			List<String> links = new ArrayList<>();
			for (HtmlAnchor anchor : page.getAnchors()) {
				links.add(anchor.getTextContent());
			}
			assertEquals(List.of("B10", "B9", "E3", "C7"), links);

			Page report = page.getAnchorByText("B10").click();
			assertEquals("/monitor/basic/index.html", report.getUrl().getPath());

			// The initial empty entry is no build: the page comes back
			assertEquals(200, compare(page, "", "C7").getWebResponse().getStatusCode());

			Page compared = compare(page, "E3", "C7");
			assertEquals("/monitor/arbitrary/E3_vs_C7/index.html", compared.getUrl().getPath());
			assertTrue(compared.getWebResponse().getContentAsString().contains("E3 compared with C7"));

			// A pair built before is not rebuilt, and it is listed once
			Files.writeString(webapp.resolve("arbitrary/E3_vs_C7/index.html"), "kept");
			// The index is reloaded so that the next comparison submits a fresh form.
			page = client.getPage(index);
			compare(page, "E3", "C7");
			assertEquals("kept", Files.readString(webapp.resolve("arbitrary/E3_vs_C7/index.html")));
			page = client.getPage(index);
			assertEquals("/monitor/arbitrary/E3_vs_C7/index.html", page.getAnchorByText("E3_vs_C7").click().getUrl().getPath());
			// Five anchors: the four builds plus the single E3_vs_C7 comparison.
			assertEquals(5, page.getAnchors().size());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * Both lists are chosen by option value, then the form is sent with the compare button; the
	 * element ids carry the prefix results:.
	 */
	private static Page compare(HtmlPage page, String comparing, String reference) throws Exception {
		((HtmlSelect) page.getElementById("results:comparing")).setSelectedAttribute(comparing, true);
		((HtmlSelect) page.getElementById("results:reference")).setSelectedAttribute(reference, true);
		return page.getElementById("results:compare").click();
	}
}
