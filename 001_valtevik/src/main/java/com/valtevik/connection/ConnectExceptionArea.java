package com.valtevik.connection;

import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Area used to report the connection exception.
 */
public class ConnectExceptionArea extends ExplanationMessageWithLinkWord {

  /**
   * The exception details, added as a new line that if the click it will be displayed in a 
   * information dialog.
   */
  private String exceptionDetails = "";

  /**
   * Constructor.
   */
  public ConnectExceptionArea() {
    // Empty text, inactive colour, no italic, and dynamic preferred size so long messages wrap to
    // the width.
    super("", Colors.INACTIVE_TEXT_COLOR, false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setText(String text) {
    // Default.
    setText(text, null);
  }

  /**
   * <p>
   * Overwritten to display in the given text the details of a connection exception. The details will be only as
   * a link text because sometimes the details informations are long paragraphs or even data in JSON format and it 
   * doesn't make sense to display them there. They wil be displayed onlick click in a info dialog.
   * </p>
   * 
   * <p>
   * If the exception details are not too long then it becomes useful and it will be displayed right away.
   * </p>
   * 
   * @param text						The message describing the exception.
   * @param exceptionDetails	The exception details (maybe the server message content) or {@code null}.
   */
  public void setText(String text, String exceptionDetails) {
    // Cleared first so a previous long detail cannot be shown for the new message.
    this.exceptionDetails = null;
    String inlineDetails = null;
    // Details are only added when there is a message; on their own they are dropped.
    if (text != null && text.length() > 0) {
      if (exceptionDetails != null && exceptionDetails.length() > 0) {
        // Details under 100 characters are appended inline after a blank line, as plain text, so
        // brackets in them are not taken for a link; longer ones become a bracketed link that
        // opens them on click.
        if (exceptionDetails.length() < 100) {
          inlineDetails = "\n\n" + exceptionDetails;
        } else {
          this.exceptionDetails = exceptionDetails;
          // The brackets mark this text as the link word for the base class.
          text += "\n[" + MessagesProvider.getInstance().getMessage("More_details") + "...]";
        }
      }
    }

    super.setText(text);
    if (inlineDetails != null) {
      StyledDocument document = getStyledDocument();
      try {
        document.insertString(document.getLength(), inlineDetails, null);
      } catch (BadLocationException e) {
        // Cannot happen: the details are added at the end of the document.
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void clicked(String linkText) {
    // Show the exception details.
    if (exceptionDetails != null && exceptionDetails.length() > 0) {
      UserInteractionHelper.showInfo(MessagesProvider.getInstance().getMessage("connect_button_text"), exceptionDetails);
    }
  }
}
