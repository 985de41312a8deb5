package org.eclipse.e4.tools.emf.ui.internal.common.properties;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Model class to track the translation of one property key.
 *
 */
public class ResourceBundleEntry {

	/** The property key */
	public String key;

	/**
	 * The translation values, sorted by their key.
	 */
	public SortedMap<String, String> translations = new TreeMap<String, String>();

}
