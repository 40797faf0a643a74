// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.document;

/**
 * Data a plug-in attaches to a result.
 */
public interface DPIData {
}
