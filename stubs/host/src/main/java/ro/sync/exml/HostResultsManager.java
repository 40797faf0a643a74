// Stand-in for the host: the Results panel of the example host (see ExampleHost).
package ro.sync.exml;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;

/**
 * One list of results per tab key, shown as a tab of {@link #component}. A double-click on a
 * result sends DEFAULT_ACTION to the tab's handlers. Create it on the event thread.
 */
class HostResultsManager implements ResultsManager {
  final JTabbedPane component = new JTabbedPane();
  private final Map<String, Tab> tabs = new ConcurrentHashMap<>();

  /**
   * The results and handlers of a tab.
   */
  private class Tab {
    final String key;
    final List<DocumentPositionedInfo> results = new CopyOnWriteArrayList<>();
    final List<ResultsTabEventHandler> handlers = new CopyOnWriteArrayList<>();
    final DefaultListModel<DocumentPositionedInfo> model = new DefaultListModel<>();
    final JList<DocumentPositionedInfo> list = new JList<>(model);

    Tab(String key) {
      this.key = key;
      list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          DocumentPositionedInfo result = list.getSelectedValue();
          if (e.getClickCount() == 2 && result != null) {
            for (ResultsTabEventHandler handler : handlers) {
              handler.handle(new ResultsTabEvent(ResultsTabEvent.ResultsTabEventType.DEFAULT_ACTION, result));
            }
          }
        }
      });
      component.addTab(key, new JScrollPane(list));
    }

    /**
     * Shows the current results (later, on the event thread).
     */
    void refresh(DocumentPositionedInfo selected, boolean showTab) {
      Runnable refresh = () -> {
        model.clear();
        results.forEach(model::addElement);
        if (selected != null) {
          list.setSelectedValue(selected, true);
        }
        if (showTab) {
          component.setSelectedIndex(component.indexOfTab(key));
        }
      };
      if (SwingUtilities.isEventDispatchThread()) {
        refresh.run();
      } else {
        SwingUtilities.invokeLater(refresh);
      }
    }
  }

  private Tab tab(String key) {
    Tab tab = tabs.get(key);
    return tab != null ? tab : HostWorkspace.callOnEdt(() -> tabs.computeIfAbsent(key, Tab::new));
  }

  @Override
  public void setResults(String tabKey, List<DocumentPositionedInfo> results, ResultType type) {
    Tab tab = tab(tabKey);
    tab.results.clear();
    if (results != null) {
      tab.results.addAll(results);
    }
    tab.refresh(null, false);
  }

  @Override
  public List<DocumentPositionedInfo> getAllResults(String tabKey) {
    Tab tab = tabs.get(tabKey);
    return tab == null ? new ArrayList<>() : new ArrayList<>(tab.results);
  }

  @Override
  public void addResult(String tabKey, DocumentPositionedInfo result, ResultType type, boolean selectResult, boolean showView) {
    Tab tab = tab(tabKey);
    tab.results.add(result);
    tab.refresh(selectResult ? result : null, showView);
  }

  @Override
  public void selectResult(String tabKey, DocumentPositionedInfo result) {
    tab(tabKey).refresh(result, true);
  }

  @Override
  public void removeResult(String tabKey, DocumentPositionedInfo result) {
    Tab tab = tab(tabKey);
    tab.results.remove(result);
    tab.refresh(null, false);
  }

  @Override
  public void addEventHandler(String tabKey, ResultsTabEventHandler handler) {
    tab(tabKey).handlers.add(handler);
  }
}
