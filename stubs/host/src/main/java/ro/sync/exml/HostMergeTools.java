// Stand-in for the host: the three-way merge of the example host (see ExampleHost).
package ro.sync.exml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.diff.merge.api.MergedFileState.MergeStatus;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;

/**
 * Merges two folders against their common base, file by file and line by line: the side that
 * changed a region wins; when both changed it differently, a dialog lets the user keep the
 * personal or take the modified version (without a display the modified one is kept and the
 * conflict logged). The result is written over the personal folder.
 */
class HostMergeTools implements DiffAndMergeTools {
  private static final Logger log = LoggerFactory.getLogger(HostMergeTools.class);

  private final Component parent;

  HostMergeTools(Component parent) {
    this.parent = parent;
  }

  @Override
  public List<MergedFileState> openMergeApplication(File base, File personal, File modified, Map<String, String> options)
      throws MergeFilesException {
    String title = options == null ? null : options.get("merge.dialog.title.key");
    SortedSet<String> paths = new TreeSet<>();
    for (File root : new File[] {base, personal, modified}) {
      List<File> files = new ArrayList<>();
      FileSystemUtil.listRecursively(new File[] {root}, false, null, files);
      for (File file : files) {
        paths.add(FileSystemUtil.getRelativePath(root.getPath(), file.getPath()));
      }
    }
    List<MergedFileState> states = new ArrayList<>();
    try {
      for (String path : paths) {
        MergedFileState state = mergeFile(path, new File(base, path), new File(personal, path), new File(modified, path), title);
        if (state != null) {
          states.add(state);
        }
      }
    } catch (CancellationException e) {
      return null;
    } catch (IOException e) {
      throw new MergeFilesException(e.getMessage());
    }
    return states;
  }

  /**
   * @return The state of the personal file after the merge, <code>null</code> when there is no such file before or after.
   */
  private MergedFileState mergeFile(String path, File baseFile, File personalFile, File modifiedFile, String title)
      throws IOException {
    byte[] base = read(baseFile);
    byte[] personal = read(personalFile);
    byte[] modified = read(modifiedFile);
    byte[] merged;
    if (Arrays.equals(personal, modified) || Arrays.equals(modified, base)) {
      merged = personal;
    } else if (Arrays.equals(personal, base)) {
      merged = modified;
    } else if (personal != null && modified != null) {
      merged = merge(path, base == null ? new byte[0] : base, personal, modified, title);
    } else {
      // Deleted on one side, changed on the other.
      merged = keepPersonal(path, text(personal), text(modified), title) ? personal : modified;
    }
    MergeStatus status;
    if (merged == null) {
      if (personal == null) {
        return null;
      }
      Files.delete(personalFile.toPath());
      status = MergeStatus.DELETED;
    } else if (Arrays.equals(personal, merged)) {
      status = MergeStatus.UNMODIFIED;
    } else {
      personalFile.getParentFile().mkdirs();
      Files.write(personalFile.toPath(), merged);
      status = personal == null ? MergeStatus.ADDED : MergeStatus.MODIFIED;
    }
    return new MergedFileState(personalFile, status);
  }

  private static byte[] read(File file) throws IOException {
    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  /**
   * Line-based three-way merge. The bytes are handled as ISO-8859-1 text so they come back unchanged.
   */
  private byte[] merge(String path, byte[] baseBytes, byte[] personalBytes, byte[] modifiedBytes, String title) {
    List<String> base = lines(baseBytes);
    List<String> personal = lines(personalBytes);
    List<String> modified = lines(modifiedBytes);
    int[] inPersonal = match(base, personal);
    int[] inModified = match(base, modified);
    StringBuilder result = new StringBuilder();
    int b = 0;
    int p = 0;
    int m = 0;
    while (true) {
      // The next base line that both sides kept.
      int stable = b;
      while (stable < base.size() && (inPersonal[stable] < 0 || inModified[stable] < 0)) {
        stable++;
      }
      int pEnd = stable < base.size() ? inPersonal[stable] : personal.size();
      int mEnd = stable < base.size() ? inModified[stable] : modified.size();
      if (stable == b && pEnd == p && mEnd == m) {
        if (stable == base.size()) {
          break;
        }
        result.append(base.get(b));
        b++;
        p++;
        m++;
        continue;
      }
      List<String> baseChunk = base.subList(b, stable);
      List<String> personalChunk = personal.subList(p, pEnd);
      List<String> modifiedChunk = modified.subList(m, mEnd);
      List<String> chosen;
      if (personalChunk.equals(modifiedChunk) || modifiedChunk.equals(baseChunk)) {
        chosen = personalChunk;
      } else if (personalChunk.equals(baseChunk)) {
        chosen = modifiedChunk;
      } else {
        chosen = keepPersonal(path, text(String.join("", personalChunk)), text(String.join("", modifiedChunk)), title)
            ? personalChunk : modifiedChunk;
      }
      chosen.forEach(result::append);
      if (stable == base.size()) {
        break;
      }
      b = stable;
      p = pEnd;
      m = mEnd;
    }
    return result.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * @return The lines, each with its line end.
   */
  private static List<String> lines(byte[] bytes) {
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    List<String> lines = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        lines.add(text.substring(start, i + 1));
        start = i + 1;
      }
    }
    if (start < text.length()) {
      lines.add(text.substring(start));
    }
    return lines;
  }

  /**
   * @return For each line of a, the index of the same line in b along a longest common subsequence, or -1.
   */
  private static int[] match(List<String> a, List<String> b) {
    int[] matches = new int[a.size()];
    Arrays.fill(matches, -1);
    int start = 0;
    while (start < a.size() && start < b.size() && a.get(start).equals(b.get(start))) {
      matches[start] = start;
      start++;
    }
    int endA = a.size();
    int endB = b.size();
    while (endA > start && endB > start && a.get(endA - 1).equals(b.get(endB - 1))) {
      endA--;
      endB--;
      matches[endA] = endB;
    }
    int rows = endA - start;
    int cols = endB - start;
    int[][] lcs = new int[rows + 1][cols + 1];
    for (int i = rows - 1; i >= 0; i--) {
      for (int j = cols - 1; j >= 0; j--) {
        lcs[i][j] = a.get(start + i).equals(b.get(start + j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    for (int i = 0, j = 0; i < rows && j < cols;) {
      if (a.get(start + i).equals(b.get(start + j))) {
        matches[start + i] = start + j;
        i++;
        j++;
      } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
        i++;
      } else {
        j++;
      }
    }
    return matches;
  }

  private static String text(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * The text of a chunk handled as ISO-8859-1, decoded as UTF-8 for display.
   */
  private static String text(String isoText) {
    return text(isoText.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Asks which side of a conflict to keep.
   *
   * @return <code>true</code> for the personal side.
   * @throws CancellationException When the dialog is closed.
   */
  private boolean keepPersonal(String path, String personal, String modified, String title) {
    if (GraphicsEnvironment.isHeadless()) {
      log.warn("Merge conflict in {}: the modified version is kept", path);
      return false;
    }
    int answer = HostWorkspace.callOnEdt(() -> {
      JPanel sides = new JPanel(new GridLayout(1, 2, 5, 5));
      sides.add(side("Personal", personal));
      sides.add(side("Modified", modified));
      sides.setPreferredSize(new Dimension(700, 300));
      JPanel panel = new JPanel(new BorderLayout(5, 5));
      panel.add(new JLabel("Both sides changed " + path + ":"), BorderLayout.NORTH);
      panel.add(sides, BorderLayout.CENTER);
      String[] choices = {"Keep personal", "Take modified"};
      return JOptionPane.showOptionDialog(parent, panel, title != null ? title : "Merge", JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE, null, choices, choices[1]);
    });
    if (answer < 0) {
      throw new CancellationException();
    }
    return answer == 0;
  }

  private static JScrollPane side(String name, String text) {
    JTextArea area = new JTextArea(text == null ? "(deleted)" : text);
    area.setEditable(false);
    JScrollPane scroll = new JScrollPane(area);
    scroll.setBorder(BorderFactory.createTitledBorder(name));
    return scroll;
  }
}
