// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ui;

import javax.swing.JTextField;

/**
 * A text field.
 */
public class ApplicationTextField extends JTextField {
}
