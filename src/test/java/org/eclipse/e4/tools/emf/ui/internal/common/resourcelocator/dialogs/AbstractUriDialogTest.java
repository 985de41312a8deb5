/*
 * Drives a BundleClassUriDialog, opened without blocking inside an Equinox framework that holds
 * the class path's jars, and checks that its text fields follow the URI. Fields are found by
 * walking the shell's widgets in child order, so the first Text is the URI and the next hold
 * bundle, package and class. The framework starts once for all tests, and each test's dialog is
 * closed after it.
 */
package org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs.UriDialogExample.BundleClassUriDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractUriDialogTest {

	@TempDir
	static Path storage;

	private final Display display = Display.getDefault();
	private BundleClassUriDialog dialog;

	@BeforeAll
	static void startFramework() throws Exception {
		UriDialogExample.startFramework(storage);
	}

	@AfterAll
	static void stopFramework() throws Exception {
		UriDialogExample.framework.stop();
		UriDialogExample.framework.waitForStop(10_000);
	}

	@AfterEach
	void close() {
		dialog.close();
	}

	private List<Text> open(String uri) {
		dialog = new BundleClassUriDialog(EclipseContextFactory.create());
		dialog.setUri(uri);
		// Without blocking, open returns at once, so the test can edit widgets and fire events on
		// this thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return find(dialog.getShell(), Text.class);
	}

	/**
	 * Depth-first, a parent before its children, which fixes the field order the tests index into.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}

	private static List<String> texts(List<Text> fields) {
		return fields.stream().map(Text::getText).toList();
	}

	@Test
	void uriIsSplitIntoItsParts() {
		List<Text> fields = open("bundleclass://org.example/org.example.pkg.Type");
		assertEquals(List.of("bundleclass://org.example/org.example.pkg.Type", "org.example", "org.example.pkg", "Type"),
				texts(fields));

		// With no slash after the bundle the URI fails the dialog's pattern, so every part field
		// is cleared.
		fields.get(0).setText("bundleclass://org.example");
		assertEquals(List.of("bundleclass://org.example", "", "", ""), texts(fields));
	}

	@Test
	void editingAPartRebuildsTheUri() {
		List<Text> fields = open("bundleclass://org.example/Type");
		// The class field keeps Type, and the URI is rebuilt from all three parts.
		fields.get(1).setText("org.other");
		fields.get(2).setText("org.other.pkg");
		assertEquals("bundleclass://org.other/org.other.pkg.Type", fields.get(0).getText());
		assertEquals("bundleclass://org.other/org.other.pkg.Type", dialog.getUri());
	}

	@Test
	void bundleLinkChoosesABundleHoldingThePackage() {
		List<Text> fields = open("bundleclass://org.example/org.eclipse.jface.dialogs.Dialog");
		String[][] listed = new String[1][];
		// Queued before the link fires, so it runs once the find dialog is open and its event loop
		// spins; JFace sets each window as its shell's data, which is how it is found.
		display.asyncExec(() -> {
			FindContributionDialog findDialog = (FindContributionDialog) Arrays.stream(display.getShells())
					.map(Shell::getData).filter(FindContributionDialog.class::isInstance).findFirst().get();
			org.eclipse.swt.widgets.List list = find(findDialog.getShell(), org.eclipse.swt.widgets.List.class).get(0);
			listed[0] = list.getItems();
			list.setSelection(0);
			findDialog.okPressed();
		});
		find(dialog.getShell(), Link.class).get(0).notifyListeners(SWT.Selection, new Event());

		// Filtering by the package's path leaves org.eclipse.jface as the only bundle listed.
		assertArrayEquals(new String[] { "org.eclipse.jface" }, listed[0]);
		assertEquals("org.eclipse.jface", fields.get(1).getText());
		assertEquals("bundleclass://org.eclipse.jface/org.eclipse.jface.dialogs.Dialog", dialog.getUri());
	}

	@Test
	void removeClearsTheUriAndCloses() {
		open("bundleclass://org.example/Type");
		// The remove item is the toolbar's only item.
		find(dialog.getShell(), ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event());
		assertNull(dialog.getShell());
		assertEquals("", dialog.getUri());
	}
}
