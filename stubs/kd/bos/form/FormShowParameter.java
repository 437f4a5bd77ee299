package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's parameter of a form being shown: its custom params. */
public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
