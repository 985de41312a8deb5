package org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Dialog listing the symbolic names of the installed bundles, for choosing the
 * bundle of a URI.
 * <p>
 * It reads from its context the {@link Bundle} through which the installed
 * bundles are found, the {@code "package"} that a listed bundle must hold (all
 * are listed when it is empty) and the {@code "bundle"} to select at first.
 */
public class FindContributionDialog extends Dialog {

	private final IEclipseContext context;

	private List list;
	private String bundleSymbolicName;

	public FindContributionDialog(IEclipseContext context) {
		super(Display.getDefault().getActiveShell());
		this.context = context;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Find Bundle");

		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		list = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The "package" entry must be set; dots become slashes so getEntry looks up its folder,
		// e.g. "org.example.pkg" gives "org/example/pkg".
		String packagePath = ((String) context.get("package")).replace('.', '/');
		// The TreeSet sorts the names and keeps one entry when several bundles share a symbolic
		// name.
		Set<String> names = new TreeSet<>();
		for (Bundle bundle : context.get(Bundle.class).getBundleContext().getBundles()) {
			// Bundles without a symbolic name are skipped, since a TreeSet rejects null.
			if (bundle.getSymbolicName() != null
					&& (packagePath.isEmpty() || bundle.getEntry(packagePath) != null)) {
				names.add(bundle.getSymbolicName());
			}
		}
		list.setItems(names.toArray(new String[0]));
		// A "bundle" value that is not among the listed names leaves nothing selected.
		list.setSelection(new String[] { (String) context.get("bundle") });
		return composite;
	}

	@Override
	protected void okPressed() {
		// With nothing chosen, the bundle the dialog was opened with is kept.
		bundleSymbolicName = list.getSelectionCount() == 0 ? (String) context.get("bundle") : list.getSelection()[0];
		super.okPressed();
	}

	/**
	 * Returns the symbolic name of the bundle chosen when OK was pressed.
	 */
	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}
}
