package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of tab switches. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent tabSelectEvent);
}
