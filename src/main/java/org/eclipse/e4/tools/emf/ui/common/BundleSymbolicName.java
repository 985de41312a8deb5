package org.eclipse.e4.tools.emf.ui.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.osgi.framework.BundleException;

/**
 * Utility for extracting the {@code Bundle-SymbolicName} from a project's (or another
 * on-disk bundle directory's) {@code META-INF/MANIFEST.MF}.
 */
public final class BundleSymbolicName {

	private BundleSymbolicName() {
	}

	/**
	 * Reads the {@code Bundle-SymbolicName} from an Eclipse project's
	 * {@code META-INF/MANIFEST.MF}.
	 *
	 * @param project the project
	 * @return the symbolic name, or {@code null} if the project has no manifest,
	 *         no {@code Bundle-SymbolicName} entry, or the manifest cannot be read
	 */
	public static String of(IProject project) {
		IFile manifest = PDEProject.getManifest(project);
		if (manifest == null || !manifest.exists()) {
			return null;
		}
		// The stream is closed by try-with-resources on every path, including when parsing fails.
		try (InputStream in = manifest.getContents()) {
			return parse(in);
		} catch (CoreException | IOException e) {
			// Read failures are folded into null so callers see no difference between a missing
			// name and one that cannot be read.
			return null;
		}
	}

	/**
	 * Reads the {@code Bundle-SymbolicName} from a bundle directory's
	 * {@code META-INF/MANIFEST.MF}.
	 *
	 * @param bundleDirectory the bundle directory (containing a {@code META-INF} folder)
	 * @return the symbolic name, or {@code null} if the directory has no manifest,
	 *         no {@code Bundle-SymbolicName} entry, or the manifest cannot be read
	 */
	public static String of(File bundleDirectory) {
		if (bundleDirectory == null || !bundleDirectory.isDirectory()) {
			return null;
		}
		// The manifest is expected at a fixed relative path inside the bundle directory; a bundle
		// packed as a jar file fails the isDirectory check above and yields null.
		File manifest = new File(bundleDirectory, "META-INF/MANIFEST.MF");
		if (!manifest.isFile()) {
			return null;
		}
		try (InputStream in = Files.newInputStream(manifest.toPath())) {
			return parse(in);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Parses a manifest stream and returns the {@code Bundle-SymbolicName}
	 * value (without any {@code ;directive} parameters),
	 * or {@code null} if it cannot be parsed or is absent.
	 */
	public static String parse(InputStream manifest) throws IOException {
		// Manifest header names are matched case-insensitively, so a map sorted with
		// CASE_INSENSITIVE_ORDER lets the lookup below find the header whatever its case in the
		// file.
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try {
			ManifestElement.parseBundleManifest(manifest, headers);
		} catch (BundleException e) {
			return null;
		}
		return fromHeader(headers.get("Bundle-SymbolicName"));
	}

	public static String fromHeader(String bundleSymbolicNameHeader) {
		if (bundleSymbolicNameHeader == null) {
			return null;
		}
		try {
			ManifestElement[] headers = ManifestElement.parseHeader("Bundle-SymbolicName",
					bundleSymbolicNameHeader);
			// Only the first element's value is kept, so "com.example.app;singleton:=true" yields
			// "com.example.app" and its directives are dropped.
			return headers == null || headers.length == 0 ? null : headers[0].getValue();
		} catch (BundleException e) {
			return null;
		}
	}
}
