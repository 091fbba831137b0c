/*
 * Lists performance builds from the database and sends the browser to their HTML reports. Labels
 * for the basic, extended and certified prefixes are queried, sorted newest-first and wrapped in
 * SelectItems. Each getter caches its list on first use, and the comparing and reference menus
 * join those lists with the newest release label. compareResults takes the two selected labels
 * and, when their folder under arbitrary is absent, runs an Ant target to build it, then records
 * the pair and redirects. Timestamps and counts are read lazily from each type's result.properties
 * resource.
 */
package qe.monitor.webapp.beans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.faces.component.UICommand;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.test.internal.performance.db.DB;

/**
 * Backing bean listing the performance build results and redirecting to their reports.
 */
public class ResultsBean {

	/**
	 * Prefixes of the variation labels queried from the performance database.
	 */
	public static final String RELEASE = "R2.0.1|";
	/**
	 * showResult also matches these first letters to pick the basic, extended or certified report
	 * folder.
	 */
	public static final String BASIC = "B";
	public static final String EXTENDED = "E";
	public static final String CERTIFIED = "C";

	/**
	 * Each timestamp and count field stays null until its getter reads it; if the key is missing
	 * it stays null, so the file is read again on the next call.
	 */
	private String basicBuildTimestamp; 	
	private String extendedBuildTimestamp; 
	private String certifiedBuildTimestamp; 

	private String basicTestTimestamp; 	
	private String extendedTestTimestamp; 
	private String certifiedTestTimestamp; 

	/**
	 * compareResults sets this to true after the folder step and before the redirect, so it stays
	 * true even if the redirect then fails.
	 */
	private boolean resultAvailable;

	/**
	 * Each list holds SelectItems whose value and label are the same build label; its getter
	 * treats an empty list as not loaded yet.
	 */
	private List basicBuildResults = new ArrayList();
	private List extendedBuildResults = new ArrayList();
	private List certifiedBuildResults = new ArrayList();
	private List arbitraryBuildResults = new ArrayList();
	private List comparingBuildResults = new ArrayList();
	private List referenceBuildResults = new ArrayList();

	/**
	 * Empty until the user picks one; the empty value becomes the first menu entry, and
	 * compareResults rejects it.
	 */
	private String selectedComparingBuildResult = "";
	private String selectedReferenceBuildResult = "";
	private String selectedArbitraryBuildResult = "";

	private String basicTestBuildsCount;
	private String extendedTestBuildsCount;
	private String certifiedTestBuildsCount;

	private String basicTestScenarioCount;
	private String extendedTestScenarioCount;
	private String certifiedTestScenarioCount;


	/**
	 * Checks every item and adds a new one only if no item has an equal value, so comparing the
	 * same pair twice lists it once.
	 */
	public void addArbitraryBuildResult(String arbitraryBuildResult) {
		boolean found = false;
		for (int i = 0; i < arbitraryBuildResults.size(); i++) {
			SelectItem item = (SelectItem) arbitraryBuildResults.get(i);
			if (item.getValue().equals(arbitraryBuildResult)) {
				found = true;
			}
		}
		if (! found) {
			SelectItem item = new SelectItem(arbitraryBuildResult, arbitraryBuildResult); 
			arbitraryBuildResults.add(item);
		}
	}

	/**
	 * Parses performance.xml from the resource folder and runs its client.deployArbitrayResults
	 * target. The two selected labels and the target subfolder are passed as user properties. The
	 * folder comes from the performance.resources system property, or a built-in default when it
	 * is unset.
	 */
	private void buildResults(String path) {
		String resourcePrefix = System.getProperty("performance.resources", "c:/Performance/resources/");
		String antHome = "ant";
		String ccProjectBaseDir = "cruisecontrol/projects/performance";
		// ANT_HOME is a JVM-wide system property, so every request sees the value set here last.
		System.setProperty("ANT_HOME", resourcePrefix + antHome);
		Project project = new Project();
		project.init();
		File projectFolder = new File(resourcePrefix + ccProjectBaseDir).getAbsoluteFile();
		project.setBaseDir(projectFolder);
		// Parsing loads the targets that executeTarget needs below, with the performance project
		// folder as the base directory.
		ProjectHelper.getProjectHelper().parse(project, new File(projectFolder, "performance.xml"));
		// compareResults passes no empty selection, so each is at least one character long: the
		// first character is the prefix and the rest is the number. For example, "B123" gives
		// prefix "B" and number "123".
		String testBuildNumber = selectedComparingBuildResult.substring(1, selectedComparingBuildResult.length());
		project.setUserProperty("test.build.number", testBuildNumber);
		project.setUserProperty("test.build.prefix", selectedComparingBuildResult.substring(0,1));
		String testReference = selectedReferenceBuildResult.substring(1, selectedReferenceBuildResult.length());
		project.setUserProperty("test.reference", testReference);
		project.setUserProperty("test.reference.prefix", selectedReferenceBuildResult.substring(0, 1));
		project.setUserProperty("test.webapp.subdir", path);
		// Runs synchronously in the request thread; an Ant BuildException is unchecked and
		// propagates out of compareResults.
		project.executeTarget("client.deployArbitrayResults");
	}

	/**
	 * Action method that returns "failure" if a selection is empty, the path is refused or the
	 * redirect fails, and "success" after a redirect.
	 */
	public String compareResults() {
		FacesContext currentContext = FacesContext.getCurrentInstance();
		ExternalContext externalContext = currentContext.getExternalContext();
		// The initial empty entry names no build, so there is nothing to compare.
		if (selectedComparingBuildResult.length() == 0 || selectedReferenceBuildResult.length() == 0) {
			return "failure";
		}
		// For example, "B123" against "C45" gives "B123_vs_C45" and the path
		// "arbitrary/B123_vs_C45".
		selectedArbitraryBuildResult = selectedComparingBuildResult + "_vs_" + selectedReferenceBuildResult;
		String path = "arbitrary/" + selectedArbitraryBuildResult;
		HttpServletRequest request = (HttpServletRequest) externalContext.getRequest();
		File resultFolder = new File(request.getRealPath(path));
		try {
			// A label containing segments such as "../" could resolve outside the arbitrary
			// folder; such a path is refused before any Ant run.
			if (!isInsideFolder(new File(request.getRealPath("arbitrary")), resultFolder)) {
				return "failure";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "failure";
		}
		// An existing folder is reused as it is, so each pair is built only once.
		if (!resultFolder.exists()) {
			buildResults(path);
		}
		addArbitraryBuildResult(selectedArbitraryBuildResult);
		resultAvailable = true;
		try {
			// The URL is relative, so the browser resolves it against the page that sent the
			// request.
			externalContext.redirect("../" + path + "/index.html");
		} catch (IOException e) {
			e.printStackTrace();
			return "failure";
		}
		// Tells JSF the response is already sent, so no view is rendered for the returned outcome.
		currentContext.responseComplete();
		return "success";
	}


	/**
	 * Compares canonical paths, which resolve ".", ".." and symbolic links. Appending the
	 * separator rejects the base itself and any sibling that shares its prefix: base /w/arbitrary
	 * does not contain /w/arbitraryX.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	public List getArbitraryBuildResults() {
		return arbitraryBuildResults;
	}

	/**
	 * Queries the database only while the list is empty; if the query returns no labels, the list
	 * stays empty and the query repeats on the next call. The extended and certified getters
	 * follow the same pattern.
	 */
	public List getBasicBuildResults() {
		if (basicBuildResults.isEmpty()) {
			List list = getBuildResultList(BASIC);
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				String result = (String) iter.next();
				basicBuildResults.add(new SelectItem(result, result));
			}
		}
		return basicBuildResults;
	}

	public String getBasicBuildTimestamp() {
		if (basicBuildTimestamp == null) {
			// Reads build.timestamp from basic/result.properties; the other timestamp and count
			// getters do the same with their own key and type folder.
			basicBuildTimestamp = getProperty("build.timestamp", "basic");
		}
		return basicBuildTimestamp;
	}

	public String getBasicTestBuildsCount() {
		if (basicTestBuildsCount == null) {
			basicTestBuildsCount = getProperty("testruns.count", "basic");
		}
		return basicTestBuildsCount;
	}

	public String getBasicTestScenarioCount() {
		if (basicTestScenarioCount == null) {
			basicTestScenarioCount = getProperty("scenario.count", "basic");
		}
		return basicTestScenarioCount;
	}

	public String getBasicTestTimestamp() {
		if (basicTestTimestamp == null) {
			basicTestTimestamp = getProperty("test.timestamp", "basic");
		}
		return basicTestTimestamp;
	}

	/**
	 * Passes the prefix to DB.queryVariations and sorts the returned list in place, so that list
	 * must be modifiable.
	 */
	public List getBuildResultList(String prefix) {
		// Writes the property back with its current value, or with a built-in default location
		// when it is unset, so it is always set when the query runs.
		System.setProperty ("eclipse.perf.dbloc", System.getProperty("eclipse.perf.dbloc", "net://10.32.190.46:1500"));
		List results = DB.queryVariations(prefix);
		// newest results first
		Collections.sort(results,
			new Comparator() {
				public int compare(Object a, Object b) {
					// Longer labels first, so "B10" comes before "B9"; labels of one length in
					// reverse string order.
					int byLength = ((String) b).length() - ((String) a).length();
					// For example, B9, B12 and B10 sort to B12, B10, B9.
					return byLength != 0 ? byLength : -1 * ((String) a).compareTo((String)b);
				}
		});
		return results;
	}

	public List getCertifiedBuildResults() {
		if (certifiedBuildResults.isEmpty()) {
			List list = getBuildResultList(CERTIFIED);
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				String result = (String) iter.next();
				certifiedBuildResults.add(new SelectItem(result, result));
			}
		}
		return certifiedBuildResults;
	}

	public String getCertifiedBuildTimestamp() {
		if (certifiedBuildTimestamp == null) {
			certifiedBuildTimestamp = getProperty("build.timestamp", "certified");
		}
		return certifiedBuildTimestamp;
	}

	public String getCertifiedTestBuildsCount() {
		if (certifiedTestBuildsCount == null) {
			certifiedTestBuildsCount = getProperty("testruns.count", "certified");
		}
		return certifiedTestBuildsCount;
	}

	public String getCertifiedTestScenarioCount() {
		if (certifiedTestScenarioCount == null) {
			certifiedTestScenarioCount = getProperty("scenario.count", "certified");
		}
		return certifiedTestScenarioCount;
	}

	public String getCertifiedTestTimestamp() {
		if (certifiedTestTimestamp == null) {
			certifiedTestTimestamp = getProperty("test.timestamp", "certified");
		}
		return certifiedTestTimestamp;
	}

	/**
	 * The first entry is the selection as it stood at that moment, initially empty. After the
	 * first call the list is never empty, so it is built only once.
	 */
	public List getComparingBuildResults() {
	   if (comparingBuildResults.isEmpty()) {
		   List list = new ArrayList();
		   list.add(new SelectItem(selectedComparingBuildResult, selectedComparingBuildResult));

		   // add all basic, extended and certified build results here
		   list.addAll(getBasicBuildResults());
		   list.addAll(getExtendedBuildResults());
		   list.addAll(getCertifiedBuildResults());

		   // add latest release build result here
		   String release = (String) getBuildResultList(RELEASE).get(0);
		   list.add(new SelectItem(release, release));
		   comparingBuildResults.addAll(list);
	   }
	   return comparingBuildResults;
	}

	public List getExtendedBuildResults() {
		if (extendedBuildResults.isEmpty()) {
			List list = getBuildResultList(EXTENDED);
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				String result = (String) iter.next();
				extendedBuildResults.add(new SelectItem(result, result));
			}
		}
		return extendedBuildResults;
	}

	public String getExtendedBuildTimestamp() {
		if (extendedBuildTimestamp == null) {
			extendedBuildTimestamp = getProperty("build.timestamp", "extended");
		}
		return extendedBuildTimestamp;
	}

	public String getExtendedTestBuildsCount() {
		if (extendedTestBuildsCount == null) {
			extendedTestBuildsCount = getProperty("testruns.count", "extended");
		}
		return extendedTestBuildsCount;
	}

	public String getExtendedTestScenarioCount() {
		if (extendedTestScenarioCount == null) {
			extendedTestScenarioCount = getProperty("scenario.count", "extended");
		}
		return extendedTestScenarioCount;
	}

	public String getExtendedTestTimestamp() {
		if (extendedTestTimestamp == null) {
			extendedTestTimestamp = getProperty("test.timestamp", "extended");
		}
		return extendedTestTimestamp;
	}

	public String getLatestBasicBuildResult() {
		String buildNumber = getProperty("build.number", "basic");
		// A build.number in the properties file wins. Without it, the first basic label in
		// newest-first order is used, and an empty list throws. Nothing is cached, so the file is
		// read on every call.
		return buildNumber != null ? buildNumber : (String) ((SelectItem) getBasicBuildResults().get(0)).getValue();
	}

	public String getLatestCertifiedBuildResult() {
		String buildNumber = getProperty("build.number", "certified");
		return buildNumber != null ? buildNumber : (String) ((SelectItem) getCertifiedBuildResults().get(0)).getValue();
	}

	public String getLatestExtendedBuildResult() {
		String buildNumber = getProperty("build.number", "extended");
		return buildNumber != null ? buildNumber : (String) ((SelectItem) getExtendedBuildResults().get(0)).getValue();
	}


	/**
	 * Reads the resource anew on each call. A missing resource gives a null stream, so load throws
	 * NullPointerException; like any other error it is printed and null is returned.
	 */
	private String getProperty(String name, String type) {
		String property = null;
		Properties resultProperties = new Properties();
		try (InputStream stream = FacesContext.getCurrentInstance().getExternalContext().getResourceAsStream(type + "/result.properties")) {
			resultProperties.load(stream);
			property = resultProperties.getProperty(name);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return property;
	}

	/**
	 * Built once in the same way as the comparing list, but the release label follows the initial
	 * entry and the lists come in certified, extended, basic order.
	 */
	public List getReferenceBuildResults() {
		if (referenceBuildResults.isEmpty()) {
			List list = new ArrayList();
			list.add(new SelectItem(selectedReferenceBuildResult, selectedReferenceBuildResult));

			// add latest release build result here
			String release = (String) getBuildResultList(RELEASE).get(0);
			list.add(new SelectItem(release, release));

			// add all certified, extended and basic build results here
			list.addAll(getCertifiedBuildResults());
			list.addAll(getExtendedBuildResults());
			list.addAll(getBasicBuildResults());
			referenceBuildResults.addAll(list);
		}
		return referenceBuildResults;
	}

	public String getSelectedArbitraryBuildResult() {
		return selectedArbitraryBuildResult;
	}


	/**
	 * @return Returns the selected comparing build result.
	 */
	public String getSelectedComparingBuildResult() {
		return selectedComparingBuildResult;
	}

	/**
	 * @return Returns the selected reference build result.
	 */
	public String getSelectedReferenceBuildResult() {
		return selectedReferenceBuildResult;
	}

	public boolean isResultAvailable() {
		return resultAvailable;
	}

	public void setArbitraryBuildResults(List arbitraryBuildResults) {
		this.arbitraryBuildResults = arbitraryBuildResults;
	}

	public void setBasicBuildResults(List basicBuildResults) {
		this.basicBuildResults = basicBuildResults;
	}

	public void setBasicTestTimestamp(String basicTestTimestamp) {
		this.basicTestTimestamp = basicTestTimestamp;
	}

	public void setBasicBuildTimestamp(String basicBuildTimestamp) {
		this.basicBuildTimestamp = basicBuildTimestamp;
	}

	public void setBasicTestBuildsCount(String basicTestBuildsCount) {
		this.basicTestBuildsCount = basicTestBuildsCount;
	}

	public void setBasicTestScenarioCount(String basicTestScenarioCount) {
		this.basicTestScenarioCount = basicTestScenarioCount;
	}

	public void setCertifiedBuildResults(List certifiedBuildResults) {
		this.certifiedBuildResults = certifiedBuildResults;
	}

	public void setCertifiedBuildTimestamp(String certifiedBuildTimestamp) {
		this.certifiedBuildTimestamp = certifiedBuildTimestamp;
	}

	public void setCertifiedTestBuildsCount(String certifiedTestBuildsCount) {
		this.certifiedTestBuildsCount = certifiedTestBuildsCount;
	}

	public void setCertifiedTestScenarioCount(String certifiedTestScenarioCount) {
		this.certifiedTestScenarioCount = certifiedTestScenarioCount;
	}

	public void setCertifiedTestTimestamp(String certifiedTestTimestamp) {
		this.certifiedTestTimestamp = certifiedTestTimestamp;
	}

	/**
	 * Setting any cached list to an empty one makes its getter rebuild it on the next call.
	 */
	public void setComparingBuildResults(List comparingBuildResults) {
		this.comparingBuildResults = comparingBuildResults;
	}

	public void setExtendedBuildResults(List extendedBuildResults) {
		this.extendedBuildResults = extendedBuildResults;
	}

	public void setExtendedBuildTimestamp(String extendedBuildTimestamp) {
		this.extendedBuildTimestamp = extendedBuildTimestamp;
	}

	public void setExtendedTestBuildsCount(String extendedTestBuildsCount) {
		this.extendedTestBuildsCount = extendedTestBuildsCount;
	}

	public void setExtendedTestScenarioCount(String extendedTestScenarioCount) {
		this.extendedTestScenarioCount = extendedTestScenarioCount;
	}

	public void setExtendedTestTimestamp(String extendedTestTimestamp) {
		this.extendedTestTimestamp = extendedTestTimestamp;
	}

	public void setReferenceBuildResults(List referenceBuildResults) {
		this.referenceBuildResults = referenceBuildResults;
	}

	public void setResultAvailable(boolean resultAvailable) {
		this.resultAvailable = resultAvailable;
	}
	public void setSelectedArbitraryBuildResult(String selectedArbitraryBuildResult) {
		this.selectedArbitraryBuildResult = selectedArbitraryBuildResult;
	}

	/**
	 * @param selectedComparingBuildResult The selected comparing build result to set.
	 */
	public void setSelectedComparingBuildResult(String selectedComparingBuildResult) {
		this.selectedComparingBuildResult = selectedComparingBuildResult;
	}

	/**
	 * @param selectedReferenceBuildResult The selected reference build result to set.
	 */
	public void setSelectedReferenceBuildResult(String selectedReferenceBuildResult) {
		this.selectedReferenceBuildResult = selectedReferenceBuildResult;
	}

	/**
	 * For a link whose value is a build label, a first letter of B, E or C selects the basic,
	 * extended or certified report under the context path. For example, context /perf and E42 give
	 * /perf/extended/index.html.
	 */
	public void showResult(ActionEvent event) {
		UICommand link = (UICommand) event.getSource();
		String selectedResult = (String) link.getValue();
		FacesContext currentContext = FacesContext.getCurrentInstance();
		ExternalContext externalContext = currentContext.getExternalContext();
		String path = externalContext.getRequestContextPath();
		String type = selectedResult.startsWith(BASIC) ? "/basic" : selectedResult.startsWith(EXTENDED) ?
				"/extended" : (selectedResult.startsWith(CERTIFIED) ? "/certified" : "");
		// Any other label, such as a release label, neither redirects nor calls responseComplete,
		// so JSF goes on with its normal lifecycle.
		if (type.length() != 0) {
			try {
				externalContext.redirect(path + type + "/index.html");
				currentContext.responseComplete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Redirects to the comparison folder named by the link value; for example, B1_vs_C2 under
	 * context /perf gives /perf/arbitrary/B1_vs_C2/index.html. A failed redirect is only printed.
	 */
	public void showArbitraryResult(ActionEvent event) {
		UICommand link = (UICommand) event.getSource();
		String selectedResult = (String) link.getValue();
		FacesContext currentContext = FacesContext.getCurrentInstance();
		ExternalContext externalContext = currentContext.getExternalContext();
		String path = externalContext.getRequestContextPath();
		String type = "/arbitrary/";
		try {
			externalContext.redirect(path + type + selectedResult + "/index.html");
			currentContext.responseComplete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
