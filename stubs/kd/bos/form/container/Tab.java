package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in for the host platform's tab container: the active one of its tabs, and who listens to a switch. */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, List<String> tabs) {
        super(key);
        this.currentTab = tabs.get(0);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tab) {
        currentTab = tab;
        listeners.forEach(listener -> listener.tabSelected(new TabSelectEvent(this)));
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
