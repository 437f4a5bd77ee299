package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform's tab switch event. */
public class TabSelectEvent extends EventObject {
    public TabSelectEvent(Object source) {
        super(source);
    }
}
