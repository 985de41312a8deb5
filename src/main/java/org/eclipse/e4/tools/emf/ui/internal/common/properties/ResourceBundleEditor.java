/*
 * Declares an empty public class that holds no state and defines no behavior.
 */
package org.eclipse.e4.tools.emf.ui.internal.common.properties;

public class ResourceBundleEditor {

}
