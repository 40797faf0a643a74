/*
 * Turns an error message key into its text through MessagesProvider and shows it in an error
 * dialog titled with the tasks view title.
 */
package com.valtevik.tasks;

import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

/**
 * Shows the errors in an error dialog.
 */
public class DialogBasedErrorReporter implements ErrorReporter {

  @Override
  public void showError(String messageKey) {
    // Callers pass a message key, not display text, since the lookup happens here.
    UserInteractionHelper.showErrorDialog(
        MessagesProvider.getInstance().getMessage(messageKey), PluginConstants.TASKS_VIEW_TITLE);
  }
}
