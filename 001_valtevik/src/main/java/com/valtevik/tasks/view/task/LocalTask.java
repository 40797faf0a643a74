package com.valtevik.tasks.view.task;

import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.basic.util.URLUtil;

/**
 * The task being composed in the tasks view before it is uploaded. It is empty, then in progress
 * (files are added), then in preview (the files to upload are shown), then uploading; after the
 * upload it is cleared and becomes empty again.
 */
public class LocalTask implements Task {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(LocalTask.class);

  /**
   * The id of the local task. It is also used for the errors of the upload.
   */
  public static final String LOCAL_TASK_ID = "review.local.task.id";

  /**
   * Extensions of the DITA files.
   */
  private static final List<String> DITA_EXTENSIONS = Arrays.asList("dita", "ditamap");

  /**
   * Extensions of the files searched for references.
   */
  private static final List<String> XML_EXTENSIONS = Arrays.asList("dita", "ditamap", "xml");

  /**
   * Attributes holding references to other files.
   */
  private static final List<String> REFERENCE_ATTRIBUTES = Arrays.asList(
      "href", "conref", "conrefend", "src", "fileref", "data", "xlink:href");

  private String title = "";

  /**
   * Insertion-ordered and duplicate-free: adding a URL twice keeps one entry at its first
   * position, and detectReferenceFiles walks the files in this order.
   */
  private final Set<URL> reviewFiles = new LinkedHashSet<>();

  /**
   * Kept until clear() or clearIgnoredReferences(); removing review files does not remove these.
   */
  private final Set<TopicReferenceInfo> ignoredReferences = new LinkedHashSet<>();

  /**
   * Taken from the first added ".ditamap" file while rootMapChosenByUser is false. Removing that
   * file from the review files does not reset it.
   */
  private URL rootMap;

  /**
   * <code>true</code> once the user chose (or removed) the root map; the root map is then no longer
   * taken from the added files.
   */
  private boolean rootMapChosenByUser;

  private URL ditaval;

  private boolean includeReferences;

  private Long dueDate;

  private boolean preview;

  private boolean uploading;

  private String uploadStatus;

  private String errorMessage;

  @Override
  public String getID() {
    return LOCAL_TASK_ID;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return The review files, never <code>null</code>.
   */
  public Set<URL> getReviewFiles() {
    return reviewFiles;
  }

  /**
   * Adds review files. Unless the user chose the root map, the first DITA map added becomes the root
   * map.
   * 
   * @param files The review files to add. May be <code>null</code>.
   * @param ignored References that are not added as review files. May be <code>null</code>.
   */
  public void addReviewFiles(List<URL> files, List<TopicReferenceInfo> ignored) {
    // A null list and null elements are skipped.
    if (files != null) {
      for (URL file : files) {
        if (file != null) {
          reviewFiles.add(file);
          // The extension is compared lower-cased, so "Main.DITAMAP" also counts. Only the first
          // map qualifies, because rootMap must still be null.
          if (!rootMapChosenByUser && rootMap == null && "ditamap".equals(getExtension(file))) {
            rootMap = file;
          }
        }
      }
    }
    if (ignored != null) {
      ignoredReferences.addAll(ignored);
    }
    // Any change to the files leaves the preview, so the preview never shows a stale list.
    preview = false;
  }

  public void removeReviewFile(URL file) {
    reviewFiles.remove(file);
    preview = false;
  }

  public void removeReviewFiles(List<URL> files) {
    // A null list makes removeAll throw NullPointerException.
    reviewFiles.removeAll(files);
    preview = false;
  }

  public void clearReviewFiles() {
    reviewFiles.clear();
    preview = false;
  }

  public Set<TopicReferenceInfo> getIgnoredReferences() {
    return ignoredReferences;
  }

  public void clearIgnoredReferences() {
    ignoredReferences.clear();
  }

  /**
   * @return The root map giving the DITA context of the review files, or <code>null</code>.
   */
  public URL getRootMap() {
    return rootMap;
  }

  /**
   * The user chose the root map.
   * 
   * @param rootMap The new root map, <code>null</code> to remove it.
   */
  public void rootMapChagedByUser(URL rootMap) {
    // The flag is set even when the map is removed (null). Maps added later stay out of rootMap
    // until clear().
    this.rootMap = rootMap;
    rootMapChosenByUser = true;
  }

  public URL getDitaval() {
    return ditaval;
  }

  public void setDitaval(URL ditaval) {
    this.ditaval = ditaval;
  }

  /**
   * @return <code>true</code> if the task has DITA review files or a root map, so a DITA context
   * (root map and DITAVAL) applies to it.
   */
  public boolean hasDitaContext() {
    // A root map alone is enough, even when every review file is, for example, plain ".xml".
    if (rootMap != null) {
      return true;
    }
    for (URL file : reviewFiles) {
      if (DITA_EXTENSIONS.contains(getExtension(file))) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if the files referenced by the review files are uploaded too.
   */
  public boolean isIncludeReferences() {
    return includeReferences;
  }

  public void setIncludeReferences(boolean includeReferences) {
    this.includeReferences = includeReferences;
  }

  /**
   * Finds the local files referenced, directly or through other referenced files, by the review
   * files, for example the images and the reused content of a topic.
   * 
   * @return The referenced files that exist and are not review files.
   */
  public Set<URL> detectReferenceFiles() {
    Set<URL> references = new LinkedHashSet<>();
    // Seeded with the review files, so they are never reported as references. A cycle such as A ->
    // B -> A stops when A comes up again.
    Set<URL> visited = new LinkedHashSet<>(reviewFiles);
    Deque<URL> toParse = new ArrayDeque<>(reviewFiles);
    while (!toParse.isEmpty()) {
      URL file = toParse.poll();
      for (URL reference : getReferencedFiles(file)) {
        // add() is false for a URL already seen, so each file is queued and parsed at most once.
        if (visited.add(reference)) {
          references.add(reference);
          toParse.add(reference);
        }
      }
    }
    return references;
  }

  /**
   * @param file An XML file.
   * 
   * @return The existing local files referenced by the given file. Empty if it is not a local XML
   * file or cannot be parsed.
   */
  private static Set<URL> getReferencedFiles(URL file) {
    Set<URL> referenced = new LinkedHashSet<>();
    // Only local .dita, .ditamap and .xml files are opened. Images and other referenced files are
    // reported but not parsed.
    if ("file".equals(file.getProtocol()) && XML_EXTENSIONS.contains(getExtension(file))) {
      try (InputStream in = file.openStream()) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Keeps the parser from loading the DTD. If the parser does not recognise this feature,
        // the call throws and the file yields no references.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = factory.newSAXParser();
        InputSource source = new InputSource(in);
        // Gives the parser the file location, so relative system ids resolve against the file.
        source.setSystemId(file.toExternalForm());
        parser.parse(source, new DefaultHandler() {
          @Override
          public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // External references (scope="external", format="html") point to web pages.
            if ("external".equals(attributes.getValue("scope"))) {
              return;
            }
            for (String attribute : REFERENCE_ATTRIBUTES) {
              String value = attributes.getValue(attribute);
              // A value starting with "#" points inside the same file. Empty values are skipped.
              if (value != null && !value.isEmpty() && !value.startsWith("#")) {
                addReference(file, value, referenced);
              }
            }
          }
        });
      } catch (Exception e) {
        // Failures are not rethrown. References collected before a parse error stay in the result.
        log.debug("Cannot read references from {}: {}", file, e.getMessage());
      }
    }
    return referenced;
  }

  /**
   * Adds the referenced file if it is an existing local file.
   */
  private static void addReference(URL baseFile, String reference, Set<URL> referenced) {
    try {
      // Drops the fragment: "topic.dita#t1/p2" becomes "topic.dita".
      int fragmentIndex = reference.indexOf('#');
      String path = fragmentIndex >= 0 ? reference.substring(0, fragmentIndex) : reference;
      // Resolves against the referencing file: "../img/a.png" from "file:/d/t/topic.dita" gives
      // "file:/d/img/a.png". An absolute "http:" value keeps its own protocol and is skipped
      // below.
      URL referenceURL = new URL(baseFile, path);
      if ("file".equals(referenceURL.getProtocol())) {
        File referenceFile = URLUtil.getCanonicalFileFromFileUrl(referenceURL);
        // Only existing regular files are kept; directories and missing targets are dropped.
        if (referenceFile != null && referenceFile.isFile()) {
          referenced.add(URLUtil.correct(referenceFile));
        }
      }
    } catch (MalformedURLException e) {
      // Not a file reference.
    }
  }

  private static String getExtension(URL file) {
    String extension = URLUtil.getExtension(file.getPath());
    // A path without an extension gives "", so the extension lists are never checked against null.
    return extension == null ? "" : extension.toLowerCase();
  }

  public Long getDueDate() {
    return dueDate;
  }

  public void setDueDate(Long dueDate) {
    this.dueDate = dueDate;
  }

  /**
   * @param preview <code>true</code> to show the files to upload before the upload, 
   * <code>false</code> to go back to editing the task.
   */
  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  /**
   * @return <code>true</code> if the files to upload are shown before the upload.
   */
  public boolean isPreview() {
    return preview;
  }

  public boolean isUploading() {
    return uploading;
  }

  public void setUploading(boolean uploading) {
    this.uploading = uploading;
  }

  public String getUploadStatus() {
    return uploadStatus;
  }

  public void setUploadStatus(String uploadStatus) {
    this.uploadStatus = uploadStatus;
  }

  /**
   * @return The error of the last upload, or <code>null</code>.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * @return <code>true</code> if the task has no review files yet and is not uploading.
   */
  public boolean isEmpty() {
    // A task that is uploading is not empty, even after its files are cleared.
    return reviewFiles.isEmpty() && !uploading;
  }

  /**
   * @return <code>true</code> if the task is being composed (not empty, not uploading, not in
   * preview).
   */
  public boolean isInProgress() {
    return !isEmpty() && !uploading && !preview;
  }

  /**
   * Makes the task empty again.
   */
  public void clear() {
    // Also resets rootMapChosenByUser, so the next added map becomes the root map again.
    title = "";
    reviewFiles.clear();
    ignoredReferences.clear();
    rootMap = null;
    rootMapChosenByUser = false;
    ditaval = null;
    includeReferences = false;
    dueDate = null;
    preview = false;
    uploading = false;
    uploadStatus = null;
    errorMessage = null;
  }

  @Override
  public boolean equals(Object obj) {
    // Every LocalTask equals every other, consistent with a hashCode built from the fixed id.
    return obj instanceof LocalTask;
  }

  @Override
  public int hashCode() {
    return LOCAL_TASK_ID.hashCode();
  }
}
