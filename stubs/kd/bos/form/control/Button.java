package kd.bos.form.control;

/** Stand-in for the host platform's button. */
public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
