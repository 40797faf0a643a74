package com.valtevik.tasks.packager;

import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.ui.MessagesProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;

/**
 * Packages the files of a task: a zip to upload, or a folder with the local copies of the task
 * files for Get Changes. The paths in the package are relative to the local base of the task.
 */
public class TaskPackager {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(TaskPackager.class);

  /**
   * The extension of DITA maps.
   */
  private static final String DITAMAP_EXTENSION = "ditamap";

  /**
   * Utility class.
   */
  private TaskPackager() {
  }

  /**
   * Packages a task, on the caller's thread. Ends with
   * {@link PackagerProgressUpdater#packagingDone(File, URL)}, also when canceled, or with
   * {@link PackagerProgressUpdater#packageFailed(TaskPackagerException)}.
   * 
   * @param title              The task title.
   * @param reviewFiles        The review files. They become the entry points of the task.
   * @param contextFiles       The other files of the task: the root map (the first DITA map, else the first of the review files), the DITAVAL and the referenced files.
   * @param localBaseURLString The local base of the task, or <code>null</code> to use the folder that holds all the files.
   * @param updater            Receives the progress.
   * @param operation          {@link OperationType#UPLOAD_TASK} for a zip, {@link OperationType#GET_CHANGES} for a folder.
   */
  public static void packageTask(
      String title,
      Set<URL> reviewFiles,
      Set<URL> contextFiles,
      String localBaseURLString,
      PackagerProgressUpdater updater,
      OperationType operation) {
    // This is kept outside the try so that a failure can delete a partly written package.
    File taskPackage = null;
    URL localBase = null;
    try {
      // The packager knows no due date: the updater of an upload adds it.
      updater.packagingStarted(title, null);
      boolean upload = operation == OperationType.UPLOAD_TASK;
      // Get Changes may run with no review files; only an upload needs them.
      if (upload && reviewFiles.isEmpty()) {
        throw new TaskPackagerException(
            MessagesProvider.getInstance().getMessage("cannot_upload_task_no_review_file"));
      }

      // The files by their normalized form, so one file is packaged once.
      Map<String, URL> files = new LinkedHashMap<>();
      // The order matters: review files, then context files, then map references. The first URL
      // seen for a file is the one kept, and the package follows this insertion order.
      addFiles(files, reviewFiles);
      addFiles(files, contextFiles);
      if (upload) {
        // The root map check can call handleNoReviewFileIsReferencedInContextMap, which may
        // cancel; the cancel is checked right below.
        addFiles(files, checkRootMap(reviewFiles, contextFiles, updater));
      }

      // When canceled here, packagingDone still runs, with a null package and a null local base.
      if (!isStopped(updater)) {
        // Without a given local base, the common folder covers every collected file, including the
        // files the maps reference.
        localBase = localBaseURLString != null 
            ? toFolderURL(localBaseURLString) : getCommonFolder(files.values());
        Set<String> entryPoints = new LinkedHashSet<>();
        for (URL reviewFile : reviewFiles) {
          // A review file outside the local base is left out of the entry points. The packaging
          // step later warns about it.
          String relPath = getRelativePath(localBase, reviewFile);
          if (relPath != null) {
            entryPoints.add(relPath);
          }
        }
        // uploadData is set by packagingStarted. An override that does not call the base method
        // leaves it null, and the details are then skipped.
        if (updater.uploadData != null) {
          updater.uploadData.setEntryPoints(entryPoints);
          updater.uploadData.setLocalBaseURL(localBase.toExternalForm());
        }

        updater.updateProgressStatus(MessagesProvider.getInstance().getMessage("preparing_files"));
        taskPackage = createPackageLocation(operation);
        if (upload) {
          zipFiles(files.values(), localBase, taskPackage, updater);
        } else {
          copyFiles(files.values(), localBase, taskPackage, updater);
        }
      }
      // This is also reached after a cancel during packaging, with a partial package.
      updater.packagingDone(taskPackage, localBase);
    } catch (TaskPackagerException e) {
      log.debug(e.getMessage(), e);
      // The package is deleted only on failure. A canceled package is handed to packagingDone as
      // it is.
      if (taskPackage != null) {
        FileSystemUtil.deleteRecursivelly(taskPackage);
      }
      updater.packageFailed(e);
    }
  }

  /**
   * @param updater The packaging progress updater.
   * 
   * @return <code>true</code> if the packaging was canceled or its thread interrupted.
   */
  private static boolean isStopped(PackagerProgressUpdater updater) {
    // The interrupt flag is read without being cleared.
    return updater.isCanceled() || Thread.currentThread().isInterrupted();
  }

  /**
   * Adds files by their normalized form.
   * 
   * @param files    The files by their normalized form.
   * @param toAdd    The files to add. Can be <code>null</code> or hold <code>null</code>.
   */
  private static void addFiles(Map<String, URL> files, Set<URL> toAdd) {
    if (toAdd != null) {
      for (URL url : toAdd) {
        if (url != null) {
          // The first URL given for a normalized form wins; later duplicates are dropped.
          files.putIfAbsent(getKey(url), url);
        }
      }
    }
  }

  /**
   * Checks that the review files are referenced from the root map, directly or through its
   * submaps, and collects the files the maps reference.
   * 
   * @param reviewFiles  The review files.
   * @param contextFiles The context files. The root map is the first DITA map of them, else of the review files.
   * @param updater      Told when a review file is not referenced from the root map.
   * 
   * @return The files referenced from the root map and its submaps.
   */
  private static Set<URL> checkRootMap(Set<URL> reviewFiles, Set<URL> contextFiles, PackagerProgressUpdater updater) {
    Set<URL> mapReferences = new LinkedHashSet<>();
    // Maps among the context files take precedence over maps among the review files.
    URL rootMap = getFirstMap(contextFiles);
    if (rootMap == null) {
      // The root map can be a review file too.
      rootMap = getFirstMap(reviewFiles);
    }

    if (rootMap != null) {
      Set<String> referenced = new LinkedHashSet<>();
      // The root map counts as referenced, so a review file that is the root map itself passes the
      // check.
      referenced.add(getKey(rootMap));
      collectMapReferences(rootMap, mapReferences, referenced);
      for (URL reviewFile : reviewFiles) {
        if (!referenced.contains(getKey(reviewFile))) {
          // This is called at most once, however many review files are unreferenced.
          updater.handleNoReviewFileIsReferencedInContextMap(rootMap);
          break;
        }
      }
    }
    return mapReferences;
  }

  /**
   * @param files Files. Can be <code>null</code> or hold <code>null</code>.
   * 
   * @return The first DITA map of the files, or <code>null</code>.
   */
  private static URL getFirstMap(Set<URL> files) {
    URL map = null;
    if (files != null) {
      for (URL url : files) {
        if (url != null && DITAMAP_EXTENSION.equalsIgnoreCase(URLUtil.getExtension(url.getPath()))) {
          map = url;
          break;
        }
      }
    }
    return map;
  }

  /**
   * Collects the files a map references, and those of its submaps. References outside the
   * protocol of the map and external ones are skipped.
   * 
   * @param map        The map.
   * @param references Receives the referenced files.
   * @param visited    The normalized forms of the files collected so far.
   */
  private static void collectMapReferences(URL map, Set<URL> references, Set<String> visited) {
    // Submaps are gathered during parsing and followed after the stream closes, so only one map
    // stream is open at a time. The shared visited set stops cycles between maps.
    List<URL> submaps = new ArrayList<>();
    try (InputStream in = map.openStream()) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      // If the parser does not support this feature, setFeature throws. The outer catch then skips
      // the whole map with a warning.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(in, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
          String href = attributes.getValue("href");
          if (href != null && !"external".equals(attributes.getValue("scope"))) {
            // The fragment is dropped: "topic.dita#t1" becomes "topic.dita". A bare "#t1" becomes
            // empty and is skipped below, since it points into the map itself.
            int fragmentIndex = href.indexOf('#');
            if (fragmentIndex >= 0) {
              href = href.substring(0, fragmentIndex);
            }
            if (!href.isEmpty()) {
              try {
                // Spaces are escaped so the reference can become a URL: "my topic.dita" becomes
                // "my%20topic.dita".
                URL reference = new URL(map, href.replace(" ", "%20"));
                // add returns true only the first time, so a file referenced twice is collected
                // once and a submap is parsed once.
                if (reference.getProtocol().equals(map.getProtocol()) && visited.add(getKey(reference))) {
                  references.add(reference);
                  // The format attribute is compared case-sensitively; the file extension is
                  // compared ignoring case.
                  if (DITAMAP_EXTENSION.equals(attributes.getValue("format")) 
                      || DITAMAP_EXTENSION.equalsIgnoreCase(URLUtil.getExtension(reference.getPath()))) {
                    submaps.add(reference);
                  }
                }
              } catch (MalformedURLException e) {
                log.debug(e.getMessage(), e);
              }
            }
          }
        }
      });
    } catch (Exception e) {
      // A failing map keeps the references collected before the failure, and its submaps found so
      // far are still followed.
      log.warn("Cannot read the references of " + map + ": " + e.getMessage());
    }

    for (URL submap : submaps) {
      collectMapReferences(submap, references, visited);
    }
  }

  /**
   * @param url A URL.
   * 
   * @return A form of the URL that is the same for the same file.
   */
  private static String getKey(URL url) {
    String key;
    try {
      // normalize removes "." and ".." segments: file:/a/b/../c.dita gives file:/a/c.dita. Query
      // and fragment are not part of the key.
      URI uri = url.toURI().normalize();
      key = uri.getScheme() + ":" + uri.getAuthority() + ":" + uri.getPath();
    } catch (URISyntaxException e) {
      // This is the fallback for URLs that are not valid URIs, for example ones holding a space.
      // Such a URL then matches only the same text.
      key = url.toExternalForm();
    }
    return key;
  }

  /**
   * @param urlString A folder URL.
   * 
   * @return The folder URL, ending with '/'.
   * 
   * @throws TaskPackagerException The URL is malformed.
   */
  private static URL toFolderURL(String urlString) throws TaskPackagerException {
    try {
      // The trailing '/' makes the prefix test in getRelativePath match whole folders:
      // "file:/t/base" becomes "file:/t/base/".
      return new URL(urlString.endsWith("/") ? urlString : urlString + "/");
    } catch (MalformedURLException e) {
      throw new TaskPackagerException(e.getMessage(), e);
    }
  }

  /**
   * @param files The task files.
   * 
   * @return The deepest folder that holds all the files.
   * 
   * @throws TaskPackagerException The files have no common folder.
   */
  private static URL getCommonFolder(Iterable<URL> files) throws TaskPackagerException {
    String common = null;
    for (URL url : files) {
      String urlString = url.toExternalForm();
      // This keeps everything up to and including the last '/': "file:/a/b/x.dita" gives
      // "file:/a/b/".
      String folder = urlString.substring(0, urlString.lastIndexOf('/') + 1);
      if (common == null) {
        common = folder;
      } else {
        int length = 0;
        while (length < common.length() && length < folder.length() 
            && common.charAt(length) == folder.charAt(length)) {
          length++;
        }
        // The match can stop inside a segment, so the result is cut back to the last '/' before
        // that point. For example, "file:/a/bc/" and "file:/a/bd/" match 9 characters, and the
        // result is "file:/a/". With no common character, the result is "".
        common = common.substring(0, common.lastIndexOf('/', length - 1) + 1);
      }
    }

    try {
      // No files, or files without a common prefix such as different protocols, leave "" here,
      // which fails as a malformed URL.
      return new URL(common == null ? "" : common);
    } catch (MalformedURLException e) {
      throw new TaskPackagerException(
          MessagesProvider.getInstance().getMessage("cannot_determine_task_local_base"), e);
    }
  }

  /**
   * @param localBase The local base, ending with '/'.
   * @param file      A task file.
   * 
   * @return The path of the file relative to the local base, as in a URL, or <code>null</code> if
   * the file is not in the local base.
   */
  private static String getRelativePath(URL localBase, URL file) {
    String baseString = localBase.toExternalForm();
    String fileString = file.toExternalForm();
    // This is a plain text prefix test, case-sensitive. A file written with other escaping or with
    // ".." segments than the base is not matched.
    return fileString.startsWith(baseString) ? fileString.substring(baseString.length()) : null;
  }

  /**
   * Creates the location of the package in the temporary folder of the tasks.
   * 
   * @param operation The operation.
   * 
   * @return The zip file for upload, the folder for Get Changes.
   * 
   * @throws TaskPackagerException The location cannot be created.
   */
  private static File createPackageLocation(OperationType operation) throws TaskPackagerException {
    try {
      File tempDir = ServerRequestHandlerUtil.getTasksSourcesTempDir(operation);
      File taskPackage;
      if (operation == OperationType.UPLOAD_TASK) {
        // The zip file itself is created only when zipFiles opens it.
        taskPackage = new File(tempDir, ServerRequestHandlerUtil.generateTemporaryDirName("upload") + ".zip");
      } else {
        taskPackage = new File(tempDir, ServerRequestHandlerUtil.generateTemporaryDirName("personal"));
        // mkdirs also returns false when the folder already exists, which is reported as a failure
        // too.
        if (!taskPackage.mkdirs()) {
          throw new TaskPackagerException(
              MessagesProvider.getInstance().getMessage("cannot_create_download_directory"));
        }
      }
      return taskPackage;
    } catch (ServerOperationException e) {
      throw new TaskPackagerException(e.getMessage(), e);
    }
  }

  /**
   * Writes the task files in a zip, at their paths relative to the local base.
   * 
   * @param files     The task files.
   * @param localBase The local base.
   * @param zipFile   The zip.
   * @param updater   Told about the files that cannot be packaged.
   * 
   * @throws TaskPackagerException The zip cannot be written.
   */
  private static void zipFiles(Iterable<URL> files, URL localBase, File zipFile, PackagerProgressUpdater updater)
      throws TaskPackagerException {
    // Failing to read one file only warns and skips that file. Failing to write the zip aborts the
    // whole packaging.
    try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
      for (URL file : files) {
        if (isStopped(updater)) {
          break;
        }
        String relPath = getRelativePath(localBase, file);
        if (relPath == null) {
          updater.cannotPackageFileWarn(file);
          continue;
        }
        try (InputStream in = file.openStream()) {
          // The entry is added only after the source opened, so a missing file leaves no entry.
          zip.putNextEntry(new ZipEntry(decode(relPath)));
          in.transferTo(zip);
          zip.closeEntry();
        } catch (IOException e) {
          log.debug(e.getMessage(), e);
          updater.cannotPackageFileWarn(file);
        }
      }
    } catch (IOException e) {
      throw new TaskPackagerException(e.getMessage(), e);
    }
  }

  /**
   * Copies the task files in a folder, at their paths relative to the local base.
   * 
   * @param files     The task files.
   * @param localBase The local base.
   * @param folder    The folder.
   * @param updater   Told about the files that cannot be copied, for example the missing ones.
   */
  private static void copyFiles(Iterable<URL> files, URL localBase, File folder, PackagerProgressUpdater updater) {
    for (URL file : files) {
      if (isStopped(updater)) {
        break;
      }
      String relPath = getRelativePath(localBase, file);
      if (relPath == null) {
        updater.cannotPackageFileWarn(file);
        continue;
      }
      // The path is decoded for the file system: "a%20b/c.dita" becomes "a b/c.dita".
      File target = new File(folder, decode(relPath));
      try (InputStream in = file.openStream()) {
        // The folders are created only after the source opened, so a missing file leaves no empty
        // folders.
        target.getParentFile().mkdirs();
        // A file left in the folder from before is overwritten.
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        log.debug(e.getMessage(), e);
        updater.cannotPackageFileWarn(file);
      }
    }
  }

  /**
   * @param relPath A relative path as in a URL.
   * 
   * @return The path with its escapes decoded.
   */
  private static String decode(String relPath) {
    // URLDecoder turns '+' into a space. Escaping '+' first keeps "a+b.dita" as it is instead of
    // "a b.dita".
    return URLDecoder.decode(relPath.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
