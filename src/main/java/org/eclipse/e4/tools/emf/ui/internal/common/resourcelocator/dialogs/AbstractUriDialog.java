package org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Base dialog for selecting a URI.
 * <p>
 * The URI is split into a bundle, a qualifier and a name. Subclasses supply
 * their form fields and tool-bar actions through the
 * {@code protected abstract} hooks below.
 */
public abstract class AbstractUriDialog extends Dialog implements UriDialog {

	private final IEclipseContext context;

	private final Pattern pattern;

	private final String shellTitle;
	private final String uriLabel;
	private final String bundleLabel;
	private final String uriPrefix;

	private Text txtUri;
	private Text txtBundle;

	private String uri = "";
	private String bundle = "";
	private String qualifier = "";
	private String name = "";
	private boolean ignoreModify;

	/**
	 *
	 * @param parentShell the parent shell
	 * @param context     Eclipse context
	 * @param pattern     Regular expression to parse the URI. The 1st part needs to match the bundle name
	 * @param shellTitle  Title of the dialog
	 * @param uriLabel    Text of the URI label
	 * @param bundleLabel Text of the Bundle link
	 * @param uriPrefix   Prefix of the URI
	 */
	protected AbstractUriDialog(Shell parentShell, IEclipseContext context, Pattern pattern, String shellTitle, String uriLabel, String bundleLabel, String uriPrefix) {
		super(parentShell);
		this.context = context;
		this.pattern = pattern;
		this.shellTitle = shellTitle;
		this.uriLabel = uriLabel;
		this.bundleLabel = bundleLabel;
		this.uriPrefix = uriPrefix;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(shellTitle);

		super.configureShell(newShell);
	}

	@Override
	protected int getShellStyle() {
		// Adding RESIZE lets the user enlarge the dialog; the composite fills and grows with the
		// shell.
		return super.getShellStyle() | SWT.RESIZE;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));

		ToolBar toolBar = new ToolBar(composite, SWT.NO_FOCUS);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// The URI
		Label lblUri = new Label(composite, SWT.NONE);
		lblUri.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblUri.setText(uriLabel);

		txtUri = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		txtUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtUri.setText(uriPrefix);
		txtUri.addModifyListener(e -> {
			if (ignoreModify) {
				return;
			}
			// The flag stops the bundle field's listener from writing back into the URI while this
			// handler updates the bundle, qualifier and name fields, which would otherwise loop
			// between the two listeners.
			ignoreModify = true;
			setUri(txtUri.getText());
			txtBundle.setText(bundle);
			setQualifierText(qualifier);
			setNameText(name);
			ignoreModify = false;

			// Changing the label of the field might need a new layout
			parent.pack();
		});

		// This listener is shared with the subclass fields through createFields, so an edit to any
		// part field rebuilds the whole URI from the prefix and the bundle text.
		ModifyListener listener = e -> {
			if (ignoreModify) {
				return;
			}
			ignoreModify = true;
			// buildUri receives only the prefix and the bundle text; any qualifier or name must be
			// supplied by the subclass implementation.
			setUri(buildUri(uriPrefix, txtBundle.getText()));
			txtUri.setText(getUri());
			ignoreModify = false;
		};

		// The bundle
		Link lblBundle = new Link(composite, SWT.NONE);
		lblBundle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblBundle.setText("<A>" + bundleLabel + "</A>");

		txtBundle = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		txtBundle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtBundle.addModifyListener(listener);

		lblBundle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IEclipseContext childCtx = createBundleFindContext();
				childCtx.set("package", getQualifier());
				childCtx.set("mode", "show-bundles");
				FindContributionDialog dlg = new FindContributionDialog(childCtx);
				if (dlg.open() == Window.OK) {
					// The chosen URI is only used when it matches the whole pattern; group 1 must
					// be the bundle, as the constructor requires.
					Matcher matcher = pattern.matcher(getUri(dlg));
					if (matcher.matches()) {
						txtBundle.setText(matcher.group(1));
					}
				}
			}
		});

		// Fields of the concrete URI kind
		createFields(composite, listener);

		// toolbar setup
		createToolItems(toolBar);

		// This runs after createFields so that setUri values given before the dialog opened
		// replace the prefix set on txtUri above. The txtUri modify handler then also pushes the
		// parsed parts into the subclass fields.
		txtUri.setText(uri);
		txtBundle.setText(bundle);
		setNameText(name);

		return composite;
	}

	/**
	 * The subclasses should create the form fields needed for the different kind
	 * of URIs it supports.
	 * <p>
	 * This function will be called during {@link #createDialogArea(Composite)}.
	 */
	protected abstract void createFields(Composite composite, ModifyListener listener);

	/**
	 * The subclass should create the needed tool items for its kind of URI.
	 * <p>
	 * This function will be called during {@link #createDialogArea(Composite)}.
	 */
	protected abstract void createToolItems(ToolBar toolBar);

	/**
	 * Sets the text of the qualifier field.
	 */
	protected abstract void setQualifierText(String qualifier);

	/**
	 * Sets the text of the name field.
	 */
	protected abstract void setNameText(String name);

	/**
	 * Assemble the URI, given the prefix and bundle name.
	 *
	 * @param prefix of the URI
	 * @param name   of the bundle
	 */
	protected abstract String buildUri(String prefix, String name);

	/**
	 * Returns the URI of the selection made in the given find dialog.
	 */
	protected abstract String getUri(FindContributionDialog dlg);

	protected final IEclipseContext createFindContext() {
		IEclipseContext childCtx = context.createChild();
		// The child context gets the bundle that loaded FindContributionDialog, which that dialog
		// can read from its context.
		childCtx.set(Bundle.class, FrameworkUtil.getBundle(FindContributionDialog.class));
		return childCtx;
	}

	protected final IEclipseContext createBundleFindContext() {
		IEclipseContext childCtx = createFindContext();
		childCtx.set("bundle", getBundle());
		return childCtx;
	}

	protected final IEclipseContext getContext() {
		return context;
	}

	protected final Pattern getPattern() {
		return pattern;
	}

	/**
	 * Creates a tool item that clears the URI and closes the dialog.
	 */
	protected final void createRemoveItem(ToolBar toolBar, Image image) {
		ToolItem btnRemove = new ToolItem(toolBar, SWT.PUSH);
		btnRemove.setText("Remove");
		if (image != null) {
			btnRemove.setImage(image);
		}
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Setting the text to empty runs the modify listener, which calls setUri(""), so
				// the dialog's result is the empty URI.
				txtUri.setText("");
				close();
			}
		});
	}

	protected final Text getUriText() {
		return txtUri;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri == null ? "" : uri;

		// The pattern has to define at least four groups: 1 is the bundle, 3 the optional
		// qualifier and 4 the name. Group 2 is not read here.
		Matcher matcher = pattern.matcher(this.uri);
		if (matcher.matches()) {
			// group 1: bundle, group 3: qualifier, group 4: name
			bundle = matcher.group(1);
			// A missing qualifier becomes an empty string rather than null, so getQualifier never
			// returns null.
			qualifier = matcher.group(3) == null ? "" : matcher.group(3);
			// Unlike the qualifier, the name is stored as the pattern gives it, so it can be null
			// when group 4 did not take part in the match.
			name = matcher.group(4);
		} else {
			// A URI that does not match clears all three parts, so the fields show nothing rather
			// than values left from the previous URI.
			bundle = "";
			qualifier = "";
			name = "";
		}
	}

	protected final String getBundle() {
		return bundle;
	}

	protected final String getQualifier() {
		return qualifier;
	}

	protected final String getName() {
		return name;
	}
}
