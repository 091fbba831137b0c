/*
 * Plug-in activator that stores itself as a static singleton when constructed, reads four debug
 * options into fields on start (a generate flag, reference and current build values, a database
 * URL), and clears the singleton on stop.
 */
package qe.monitor.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class UiPlugin extends Plugin {

	private static UiPlugin plugin;
	// The plug-in ID
	public static final String ID = "qe.monitor.ui";
	public static final String GENERATE_OPT = "/generatePerformanceStatistics";
	public static final String GENERATE_REF = "/option/buildReference";
	public static final String GENERATE_CUR = "/option/buildCurrent";
	public static final String DATABASE = "/option/database";
	
	private String currentBuild;
	private String referenceBuild;
	private String databaseURL;
	private boolean generate ;

	public UiPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// parseBoolean gives false when the option is unset (null) or is any text other than
		// "true", ignoring case.
		generate = Boolean.parseBoolean(Platform.getDebugOption(ID+GENERATE_OPT));
		// Each key is the ID plus a suffix, e.g. "qe.monitor.ui/option/buildReference"; an unset
		// option leaves the field null.
		referenceBuild = Platform.getDebugOption(ID+GENERATE_REF);
		currentBuild = Platform.getDebugOption(ID+GENERATE_CUR);
		databaseURL = Platform.getDebugOption(ID+DATABASE);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// After stop, getDefault returns null until another instance is constructed.
		plugin = null;
	}

	public static UiPlugin getDefault() {
		return plugin;
	}

}
