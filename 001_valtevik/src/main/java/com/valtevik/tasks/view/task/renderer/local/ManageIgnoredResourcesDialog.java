/*
 * Builds a modal dialog that lists the topic references currently ignored, each with the reason it
 * is ignored and a checkbox, and returns the ones the user checks. The constructor lays out a
 * wrapped description above a scrollable three-column FilesTable. The table model, the cell
 * renderer and the tooltips all use the same column indices: 0 holds the TopicReferenceInfo, 1 the
 * reason text and 2 the Boolean checkbox. showDialog fills the model, waits while the dialog is
 * shown, then reads the checkbox column back only when OK was pressed.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.view.task.renderer.local.filestable.FilesTable;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.ThinScrollBarUI;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;

/**
 * Manage ignored resources dialog.
 */
public class ManageIgnoredResourcesDialog extends OKCancelDialog {
  /**
   * Text area to display description for the other dialog components.
   */
  private final JTextArea descriptionArea;
  /**
   * Table with the ignored files.
   */
  private final FilesTable ignoredResourcesTable;

  /**
   * Constructor.
   */
  public ManageIgnoredResourcesDialog() {
    // The true argument asks for a modal dialog; showDialog depends on setVisible returning only
    // after the user closes it.
    super(
      UserInteractionHelper.getDialogsParentFrame(), 
      MessagesProvider.getInstance().getMessage("manage_ignored_resources_title"), 
      true
    );
    setResizable(true);
    getContentPane().setLayout(new GridBagLayout());

    // One constraints object is reused for both rows; only the fields changed before each add
    // (gridy, insets, fill, weights) tell the rows apart.
    GridBagConstraints mainConstr = new GridBagConstraints();

    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1;
    mainConstr.insets = new Insets(0, 0, 0, 0);

    descriptionArea = AWTUtil.createTextArea(
        MessagesProvider.getInstance().getMessage("manage_ignored_resources_info"));
    descriptionArea.setWrapStyleWord(true);
    descriptionArea.setOpaque(false);
    descriptionArea.setEditable(false);
    descriptionArea.setLineWrap(true);
    // Keeps the layout from squeezing the wrapped text below 300 by 50 pixels when the dialog is
    // made smaller.
    descriptionArea.setMinimumSize(new Dimension(300, 50));
    // With no highlighter, selected text is not highlighted, so the read-only area reads like a
    // label.
    descriptionArea.setHighlighter(null);
    getContentPane().add(descriptionArea, mainConstr);

    mainConstr.gridy++;
    mainConstr.insets = new Insets(5, 0, 0, 0);
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1;
    // Only the table row gets vertical weight, so it takes all the extra height when the dialog is
    // resized and the description row keeps its own height.
    mainConstr.weighty = 1;

    ignoredResourcesTable = new FilesTable() {
      @Override
      public String getToolTipText(MouseEvent e) {
        String tooltip = null;

        // Events from any other source leave the tooltip null, which means no tooltip is shown.
        if (e.getSource() == ignoredResourcesTable) {
          int row = ignoredResourcesTable.rowAtPoint(e.getPoint());
          int column = ignoredResourcesTable.columnAtPoint(e.getPoint());

          // rowAtPoint returns -1 below the last row, which can be hovered because the table fills
          // the viewport height, so that area gets no tooltip.
          if (row >= 0) {
            switch (column) {
              case 0:
                // The model cell holds the TopicReferenceInfo object itself, so the tooltip can
                // show the full description of its URL while the cell shows only the file name.
                Object topicrefInfo = ignoredResourcesTable.getModel().getValueAt(row, 0);
                if (topicrefInfo instanceof TopicReferenceInfo) {
                  URL referenceURL = ((TopicReferenceInfo) topicrefInfo).getReferenceURL();
                  if (referenceURL != null) {
                    tooltip = URLUtil.getDescription(referenceURL);
                  }
                }
                break;
              case 1:
                Object value = ignoredResourcesTable.getValueAt(row, column);
                if (value instanceof String) {
                  tooltip = ((String) value);
                }
                break;
              case 2:
                // Every checkbox cell shares one fixed tooltip taken from the message bundle.
                tooltip = MessagesProvider.getInstance().getMessage("add_to_review_task");
                break;
              default:
                // Nothing to do
                break;
            }
          }
        }

        return tooltip;
      }
    };
    // Sizes the viewport from the table's preferred size at this point, before the model below is
    // set.
    ignoredResourcesTable.setPreferredScrollableViewportSize(ignoredResourcesTable.getPreferredSize());

    // Set the renderer.
    ignoredResourcesTable
        .setDefaultRenderer(TopicReferenceInfo.class, new DefaultTableCellRenderer() {

          @Override
          public Component getTableCellRendererComponent(JTable table, Object value,
              boolean isSelected, boolean hasFocus, int row, int column) {
            // Shows only the file name of the reference URL; a null URL or a value of another type
            // renders as an empty cell.
            if (value instanceof TopicReferenceInfo) {
              URL referenceURL = ((TopicReferenceInfo) value).getReferenceURL();
              value = referenceURL != null
                  ? URLUtil.uncorrect(URLUtil.extractFileName(referenceURL))
                  : "";
            } else {
              value = "";
            }

            // The superclass applies the selection colours and the text, and the border and icon
            // set afterwards override its defaults. They are set again on each call because one
            // component is reused for every cell.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));

            // Set the file type icon
            setIcon(IconsProvider.getInstance().getIcon("/ReviewFile.png"));

            return this;
          }
        });

    DefaultTableModel dataModel = new DefaultTableModel() {
      @Override
      public int getColumnCount() {
        return 3;
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        // The checkbox column is the only editable column, and its Boolean class makes JTable use
        // its default checkbox renderer and editor.
        return column == 2;
      }

      @Override
      public Class<?> getColumnClass(int column) {
        switch (column) {
          case 0:
            return TopicReferenceInfo.class;
          case 1:
            return String.class;
          case 2:
            return Boolean.class;
          default:
            return String.class;
        }
      }

      @Override
      public String getColumnName(int column) {
        switch (column) {
          case 0:
            return MessagesProvider.getInstance().getMessage("resource");
          case 1:
            return MessagesProvider.getInstance().getMessage("reason");
          case 2:
            return MessagesProvider.getInstance().getMessage("add");
          default:
            return null;
        }
      }

    };
    ignoredResourcesTable.setModel(dataModel);

    // Make the 'Reason' column with a fixed width that fits the message.
    FontMetrics fontMetrics = ignoredResourcesTable.getFontMetrics(ignoredResourcesTable.getFont());
    // Fits the wider of the two possible reasons plus 20 pixels of padding; for example, text
    // widths of 80 and 110 give a 130 pixel column.
    int width = Math.max(fontMetrics.stringWidth(MessagesProvider.getInstance().getMessage("resource_only")), 
        fontMetrics.stringWidth(MessagesProvider.getInstance().getMessage("non_dita_format"))) + 20;
    TableColumn column = ignoredResourcesTable.getColumnModel().getColumn(1);
    column.setMinWidth(width);
    column.setPreferredWidth(width);
    // Equal minimum, preferred and maximum widths pin the column, so resizing the dialog changes
    // only the other columns.
    column.setMaxWidth(width);

    JScrollPane ignoredResourcesTableScrollPane = new JScrollPane(ignoredResourcesTable);

    ignoredResourcesTableScrollPane.setBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER, 1));

    ThinScrollBarUI ui = new ThinScrollBarUI();
    ui.shouldPaintThumb(true);
    JScrollBar verticalScrollBar = ignoredResourcesTableScrollPane.getVerticalScrollBar();
    verticalScrollBar.setUI(ui);

    // The table stretches to the viewport height, so the empty space under the rows is painted as
    // table rather than as scroll pane background.
    ignoredResourcesTable.setFillsViewportHeight(true);
    getContentPane().add(ignoredResourcesTableScrollPane, mainConstr);

    setPreferredSize(new Dimension(500, 300));
    setSize(500, 300);
    pack();
    // When no parent frame is available, the dialog keeps its default location.
    Frame parentFrame = UserInteractionHelper.getDialogsParentFrame();
    if (parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
  }

  /**
   * Show the dialog.
   * 
   * @param ignoredTopicReferences The current ignored topic references.
   * 
   * @return The list of topicrefs that were changed so they are no longer ignored.
   */
  public List<TopicReferenceInfo> showDialog(Set<TopicReferenceInfo> ignoredTopicReferences) {
    // Stays null when Cancel is pressed or when nothing is checked, so callers get null rather
    // than an empty list.
    List<TopicReferenceInfo> toReturn = null;

    DefaultTableModel tableModel = (DefaultTableModel) ignoredResourcesTable.getModel();

    for (TopicReferenceInfo topicReferenceInfo : ignoredTopicReferences) {
      // Each row starts unchecked and is appended to the model, so rows already in the model are
      // kept.
      tableModel.addRow(new Object[] {topicReferenceInfo, getReason(topicReferenceInfo), false});
    }

    // Row heights are adjusted before pack so that the packed size reflects the real rows.
    ignoredResourcesTable.adjustRowSizes();
    
    pack();

    // Show the dialog
    setVisible(true);

    // Read only after setVisible returns, that is, once the modal dialog has been closed.
    if (getResult() == OKCancelDialog.RESULT_OK) {
      // "Ok" was pressed.

      // Places the checked topicref infos in the result.
      int rowCount = tableModel.getRowCount();
      for (int i = 0; i < rowCount; i++) {
        Object checked = tableModel.getValueAt(i, 2);
        if (checked instanceof Boolean && ((Boolean) checked).booleanValue()) {
          // Created only on the first checked row, which keeps null as the answer for nothing
          // checked.
          if (toReturn == null) {
            toReturn = new ArrayList<>();
          }
          Object topicrefInfo = tableModel.getValueAt(i, 0);
          if (topicrefInfo instanceof TopicReferenceInfo) {
            toReturn.add((TopicReferenceInfo) topicrefInfo);
          }
        }

      }
    }

    return toReturn;
  }
  
  /**
   * @param topicReferenceInfo The topic reference information object.
   * 
   * @return The reason why this topicref is ignored.
   */
  private String getReason(TopicReferenceInfo topicReferenceInfo) {
    StringBuilder reason = new StringBuilder();
    
    String nonDITAFormat = topicReferenceInfo.getNonDITAFormat();
    // A non-empty non-DITA format takes precedence: a reference that is also resource-only shows
    // only the non-DITA reason. When neither applies, the reason is an empty string.
    if (nonDITAFormat != null && !nonDITAFormat.isEmpty()) {
      reason.append(MessagesProvider.getInstance().getMessage("non_dita_format"));
    } else {
      boolean resourceOnly = topicReferenceInfo.isResourceOnly();
      if (resourceOnly) {
        reason.append(MessagesProvider.getInstance().getMessage("resource_only"));
      }
    }
    
    return reason.toString();
  }  
  
  @Override
  public String getHelpPageID() {
    // Supplies the help page identifier used by OKCancelDialog; here it is a full help address.
    return "https://docs.example/doc/help.php?product=addons&pageId=creating_and_uploading_tasks";
  }
}
