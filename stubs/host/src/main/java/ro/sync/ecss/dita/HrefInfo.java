// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ecss.dita;

import java.net.URL;

/**
 * Where a DITA reference points.
 */
public class HrefInfo {
  private final URL referenceURL;

  public HrefInfo(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  public URL getReferenceURL() {
    return referenceURL;
  }
}
