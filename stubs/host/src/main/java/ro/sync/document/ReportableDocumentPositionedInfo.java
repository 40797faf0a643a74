// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.document;

/**
 * A result that can give a report for the user to copy.
 */
public interface ReportableDocumentPositionedInfo {
  String getReport();
}
