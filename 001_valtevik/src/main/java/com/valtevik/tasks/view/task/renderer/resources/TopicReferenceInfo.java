package com.valtevik.tasks.view.task.renderer.resources;

import java.net.URL;

import ro.sync.basic.util.Equaler;

/**
 * Holds information about a topic reference declared in the map.
 */
public class TopicReferenceInfo {
  /**
   * The resolved URL of the topic reference.
   */
  private URL referenceURL;
  /**
   * The original href value.
   */
  private String hrefValue;
  /**
   * If not null it is a format not supported in CF.
   */
  private String nonDITAFormat; 
  /**
   * {@code true} if the referenced resource is not a DITA one.
   */
  private boolean resourceOnly = false;

  /**
   * Constructor.
   * 
   * @param referenceURL The reference URL.
   */
  public TopicReferenceInfo(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  /**
   * Tells whether the reference is ignored during editing.
   * 
   * @return <code>true</code> if the reference placed in the map has a 
   * non-editable format or is only a resource (e.g. keyref or branch filter made 
   * on a specific child).
   */
  public boolean isIgnored() {
    // An empty format string is treated like null, so setNonDITAFormat("") alone does not make the
    // reference ignored.
    return resourceOnly || (nonDITAFormat != null && !nonDITAFormat.isEmpty());
  }

  /**
   * @param referenceURL the referenceURL to set
   */
  public void setReferenceURL(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  /**
   * @param hrefValue the hrefValue to set
   */
  public void setHrefValue(String hrefValue) {
    this.hrefValue = hrefValue;
  }

  /**
   * @param nonDITAFormat the nonDITAFormat to set
   */
  public void setNonDITAFormat(String nonDITAFormat) {
    this.nonDITAFormat = nonDITAFormat;
  }

  /**
   * @param resourceOnly the resourceOnly to set
   */
  public void setResourceOnly(boolean resourceOnly) {
    this.resourceOnly = resourceOnly;
  }

  /**
   * @return the referenceURL
   */
  public URL getReferenceURL() {
    return referenceURL;
  }

  /**
   * @return the hrefValue
   */
  public String getHrefValue() {
    return hrefValue;
  }

  /**
   * @return the nonDITAFormat
   */
  public String getNonDITAFormat() {
    return nonDITAFormat;
  }

  /**
   * @return the resourceOnly
   */
  public boolean isResourceOnly() {
    return resourceOnly;
  }

  /**
   * Equality rests only on the resolved URL; two references with different href values or flags
   * but the same URL are equal, so collections keep only one of them.
   */
  @Override
  public boolean equals(Object obj) {
    // Equaler.verifyEquals is given the URLs, which may be null; two references with null URLs
    // compare through it.
    return obj instanceof TopicReferenceInfo
        && Equaler.verifyEquals(referenceURL, ((TopicReferenceInfo)obj).getReferenceURL()); 
  }
  
  /**
   * Must stay consistent with equals: hashes only the URL, with 0 for a null URL.
   */
  @Override
  public int hashCode() {
    // URL.hashCode may resolve the host name, so hashing can involve a network lookup.
    return referenceURL != null ? referenceURL.hashCode() : 0;
  }
}
