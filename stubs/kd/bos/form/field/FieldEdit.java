package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the host platform's field control, which may be mandatory. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
