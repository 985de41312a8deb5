package org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.tools.emf.ui.common.BundleSymbolicName;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

/**
 * Example of a caller and a host: prints the {@code Bundle-SymbolicName} of each bundle folder
 * given after the first argument, starts an Equinox framework holding the class path's jars, and
 * opens a dialog for {@code bundleclass://bundle/package.Class} URIs on the URI given as the first
 * argument.
 */
public class UriDialogExample {

	static Framework framework;

	public static void main(String[] args) throws Exception {
		// Starts at 1 because args[0] is the URI for the dialog.
		for (int i = 1; i < args.length; i++) {
			System.out.println(args[i] + ": " + BundleSymbolicName.of(new File(args[i])));
		}
		startFramework(Files.createTempDirectory("framework"));
		Display display = Display.getDefault();
		BundleClassUriDialog dialog = new BundleClassUriDialog(EclipseContextFactory.create());
		if (args.length > 0) {
			dialog.setUri(args[0]);
		}
		// Blocks until the dialog closes; the return code and the final URI are printed
		// afterwards.
		int code = dialog.open();
		System.out.println(code + " " + dialog.getUri());
		display.dispose();
		framework.stop();
	}

	/**
	 * Starts the framework, as the host does, and installs the class path's jars into it.
	 */
	static void startFramework(Path storage) throws Exception {
		framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		Enumeration<URL> manifests = UriDialogExample.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			String manifest = manifests.nextElement().toString();
			// Only manifests inside jar files are installed; folders on the class path are
			// skipped.
			if (manifest.startsWith("jar:file:")) {
				try {
					// Drops the leading "jar:" and everything from "!/", e.g.
					// "jar:file:/x/a.jar!/META-INF/MANIFEST.MF" becomes "reference:file:/x/a.jar",
					// which Equinox uses in place.
					framework.getBundleContext().installBundle("reference:" + manifest.substring(4, manifest.indexOf("!/")));
				} catch (BundleException e) {
					// not a bundle, or one installed already
				}
			}
		}
	}

	/**
	 * Answers {@code FrameworkUtil.getBundle} with the framework's system bundle, as the host does
	 * for the classes it loads.
	 */
	public static class SystemBundleHelper implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			// The framework is itself the system bundle; before startFramework it is null, so the
			// Optional is empty.
			return Optional.ofNullable(framework);
		}
	}

	/**
	 * A dialog for {@code bundleclass://bundle/package.Class} URIs.
	 */
	static class BundleClassUriDialog extends AbstractUriDialog {

		private static final String PREFIX = "bundleclass://";

		private Text txtPackage;
		private Text txtClass;

		BundleClassUriDialog(IEclipseContext context) {
			// Group 1 is the bundle, group 3 the package and group 4 the class; the greedy package
			// group ends at the last dot, e.g. "org.example.pkg.Type" gives "org.example.pkg" and
			// "Type".
			super(null, context, Pattern.compile("bundleclass://([^/]*)/((.*)\\.)?([^.]*)"), "Bundle Class URI", "URI",
					"Bundle", PREFIX);
		}

		@Override
		protected void createFields(Composite composite, ModifyListener listener) {
			txtPackage = createField(composite, "Package", listener);
			txtClass = createField(composite, "Class", listener);
		}

		private static Text createField(Composite composite, String label, ModifyListener listener) {
			new Label(composite, SWT.NONE).setText(label);
			Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.addModifyListener(listener);
			return text;
		}

		@Override
		protected void createToolItems(ToolBar toolBar) {
			createRemoveItem(toolBar, null);
		}

		@Override
		protected void setQualifierText(String qualifier) {
			txtPackage.setText(qualifier);
		}

		@Override
		protected void setNameText(String name) {
			txtClass.setText(name);
		}

		@Override
		protected String buildUri(String prefix, String name) {
			String packageName = txtPackage.getText();
			return prefix + name + "/" + (packageName.isEmpty() ? "" : packageName + ".") + txtClass.getText();
		}

		@Override
		protected String getUri(FindContributionDialog dlg) {
			// Uses the bundle chosen in the find dialog and keeps the package and class fields as
			// they are.
			return buildUri(PREFIX, dlg.getBundleSymbolicName());
		}
	}
}
