// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone;

import java.io.File;
import java.util.List;
import java.util.Map;

import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;

/**
 * The application's merge tool.
 */
public interface DiffAndMergeTools {
  /**
   * Three-way merge of two folders (or files) against a common base. The result is written over
   * the personal side.
   *
   * @param base The common ancestor.
   * @param personal The local side; receives the merged content.
   * @param modified The other side.
   * @param options Texts for the merge window (e.g. "merge.dialog.title.key").
   * @return One state per file of the personal side, or <code>null</code> when cancelled.
   * @throws MergeFilesException When the files cannot be read or written.
   */
  List<MergedFileState> openMergeApplication(File base, File personal, File modified, Map<String, String> options)
      throws MergeFilesException;
}
