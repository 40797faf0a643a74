// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.util;

/**
 * The application's colour theme.
 */
public interface ColorTheme {
  boolean isDarkTheme();

  boolean isHighContrastTheme();

  boolean isHighContrastWhiteTheme();
}
