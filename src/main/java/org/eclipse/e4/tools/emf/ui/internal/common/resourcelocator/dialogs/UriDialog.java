package org.eclipse.e4.tools.emf.ui.internal.common.resourcelocator.dialogs;

/**
 * A dialog that edits a URI.
 */
public interface UriDialog {

	String getUri();

	/**
	 * Called before open, so the fields start out split from this URI.
	 */
	void setUri(String uri);
}
