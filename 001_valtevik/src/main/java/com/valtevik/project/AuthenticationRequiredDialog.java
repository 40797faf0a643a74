/*
 * Shows a modal notice that browsing project files needs authentication and an active project,
 * with a connect button and a cancel button. The connect button closes the dialog and then asks
 * the plugin extension singleton to show the project view. Cancel, the window close control and
 * Escape-free closing all end in dispose, so the dialog never stays hidden in memory.
 */
package com.valtevik.project;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Dialog box to notify the user when he tries to use the project view, but is not authenticated
 * or has no active project to browse.
 */
public class AuthenticationRequiredDialog extends JDialog {
    
    /**
     * Constructor.
     * 
     * @param owner The owner frame.
     */
    public AuthenticationRequiredDialog(Frame owner) {
      // Use JDialog constructor with modal semantics.
      super(owner, "Authentication Required", true);
      // Closing from the title bar disposes the dialog, matching what both buttons do.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE); 
      setResizable(false);
      setIconImage(IconsProvider.getInstance().getIcon("/ContentFusionTaskManager16.png").getImage());

      JPanel content = new JPanel(new BorderLayout(0, 15));
      content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
      setContentPane(content);

      // Create the message.
      JTextArea messageArea = AWTUtil.createTextArea("You need to be authenticated and have an active Content Fusion project to browse project files.\n\n"
          + "Please connect to Content Fusion and select a project."
      );
      // These settings make the text area look like a wrapped, read-only label: words wrap whole,
      // it takes no focus or input, and it draws no background or border.
      messageArea.setWrapStyleWord(true);
      messageArea.setLineWrap(true);
      messageArea.setEditable(false);
      messageArea.setFocusable(false);
      messageArea.setOpaque(false);
      messageArea.setBorder(BorderFactory.createEmptyBorder());
      messageArea.setFont(UIManager.getFont("Label.font"));
      JPanel messagePanel = new JPanel(new BorderLayout());
      messagePanel.add(messageArea, BorderLayout.CENTER);
      content.add(messagePanel, BorderLayout.CENTER);

      // Create the buttons.
      JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
      
      JButton openProjectViewButton = new JButton(MessagesProvider.getInstance().getMessage("connect_button_text"));
      JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel_button_text"));
      buttonsPanel.add(openProjectViewButton);
      buttonsPanel.add(cancelButton);
      content.add(buttonsPanel, BorderLayout.SOUTH);

      // The dialog is disposed before the project view opens; if no plugin extension instance
      // exists, the click only closes the dialog.
      openProjectViewButton.addActionListener(e -> {
        dispose();
        ReviewContributeTasksPluginExtension pluginExtension = ReviewContributeTasksPluginExtension.getInstance();
        if (pluginExtension != null) {
          pluginExtension.showProjectView();
        }
      });
      cancelButton.addActionListener(e -> dispose());
      // Pressing Enter triggers the connect button.
      getRootPane().setDefaultButton(openProjectViewButton);
      
      pack();
      // The packed preferred height is kept, while the width may not drop below 380 pixels.
      setMinimumSize(new Dimension(380, getPreferredSize().height));
      
      // Placed after pack so the final size is known when centering over the owner.
      setLocationRelativeTo(owner);
    }
  }
