package kd.bos.form.field;

/** Stand-in for the host platform's combo field. */
public class ComboEdit extends FieldEdit {
    public ComboEdit(String key) {
        super(key);
    }
}
