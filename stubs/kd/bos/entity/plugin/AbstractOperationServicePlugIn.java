package kd.bos.entity.plugin;

/** Stand-in for the host platform's operation plug-in base: by default it adds no validator. */
public class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
