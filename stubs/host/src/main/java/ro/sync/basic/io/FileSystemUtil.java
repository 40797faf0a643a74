// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.basic.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File system helpers.
 */
public class FileSystemUtil {
  private FileSystemUtil() {
  }

  /**
   * Copies a file, creating the parent folders of the destination.
   *
   * @throws IOException When the copy fails or the destination exists and overwrite is false.
   */
  public static void copyFile(File source, File destination, boolean overwrite) throws IOException {
    File parent = destination.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    if (overwrite) {
      Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } else {
      Files.copy(source.toPath(), destination.toPath());
    }
  }

  /**
   * Deletes a file or a folder with all its content.
   *
   * @return <code>true</code> if it no longer exists.
   */
  public static boolean deleteRecursivelly(File file) {
    File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        deleteRecursivelly(child);
      }
    }
    return file.delete() || !file.exists();
  }

  /**
   * Adds to result the files found under the roots (a root that is a file is added itself).
   *
   * @param roots The files and folders to list.
   * @param includeDirectories <code>true</code> to add the folders too.
   * @param filter Accepts the files to add; <code>null</code> accepts all.
   * @param result Receives the files.
   */
  public static void listRecursively(File[] roots, boolean includeDirectories, FileFilter filter, List<File> result) {
    for (File root : roots) {
      if (root.isDirectory()) {
        if (includeDirectories && (filter == null || filter.accept(root))) {
          result.add(root);
        }
        File[] children = root.listFiles();
        if (children != null) {
          listRecursively(children, includeDirectories, filter, result);
        }
      } else if (root.isFile() && (filter == null || filter.accept(root))) {
        result.add(root);
      }
    }
  }

  /**
   * Extracts a zip file into a folder.
   *
   * @param entryFilter Accepts the entry names to extract; <code>null</code> extracts all.
   */
  public static void unzip(File zipFile, File destinationDir, Predicate<String> entryFilter) throws IOException {
    Path destination = destinationDir.getCanonicalFile().toPath();
    try (ZipFile zip = new ZipFile(zipFile)) {
      for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
        if (entryFilter != null && !entryFilter.test(entry.getName())) {
          continue;
        }
        Path target = destination.resolve(entry.getName()).normalize();
        if (!target.startsWith(destination)) {
          throw new IOException("Zip entry outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }

  /**
   * @return The path of the file relative to the folder, or <code>null</code> if it is not inside it.
   */
  public static String getRelativePath(String baseDir, String path) {
    Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
    Path file = new File(path).getAbsoluteFile().toPath().normalize();
    return file.startsWith(base) ? base.relativize(file).toString() : null;
  }
}
