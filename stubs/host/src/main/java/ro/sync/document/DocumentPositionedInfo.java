// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.document;

import java.util.Objects;

/**
 * A result shown in the Results panel. Two results are equal when they have the same class,
 * severity and message.
 */
public class DocumentPositionedInfo {
  private final int severity;
  private String message;
  private DPIData data;

  /**
   * @param severity 1 = warning, 2 = error.
   * @param message The message, may be <code>null</code>.
   */
  public DocumentPositionedInfo(int severity, String message) {
    this.severity = severity;
    this.message = message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setHtmlMessageFragment(String htmlMessageFragment) {
  }

  public DPIData getData() {
    return data;
  }

  public void setData(DPIData data) {
    this.data = data;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass()
        && severity == ((DocumentPositionedInfo) obj).severity
        && Objects.equals(message, ((DocumentPositionedInfo) obj).message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(severity, message);
  }

  @Override
  public String toString() {
    return (severity >= 2 ? "Error: " : severity == 1 ? "Warning: " : "") + message;
  }
}
