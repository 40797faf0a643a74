package com.valtevik;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.valtevik.ui.ComponentsNames;

/**
 * The example host loads the plug-in's descriptor and starts it: its views are in the host's window.
 */
class StartTest {

  @Test
  void theViewsOfThePluginAreInTheHostWindow() throws Exception {
    // A second call in the same JVM does nothing, so every test can call it.
    PluginTestSupport.start();
    // Each view is found by its component name anywhere under the frame.
    assertNotNull(PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.PROJECT_TREE_NAME));
    assertNotNull(PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.TASKS_LIST_PANEL_NAME));
    assertNotNull(PluginTestSupport.find(PluginTestSupport.host.getFrame(), ComponentsNames.CONNECT_BUTTON_NAME));
  }
}
