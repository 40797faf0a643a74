// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api;

/**
 * Information about the application's license.
 */
public interface LicenseInformationProvider {
  /**
   * @return The name the license is registered to, may be <code>null</code>.
   */
  String getLicenseRegistrationName();
}
