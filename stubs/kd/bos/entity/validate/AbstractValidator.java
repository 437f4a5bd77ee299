package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the host platform's operation validator: it checks the rows and collects messages. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Ignores the row, unlike the host platform, which files each message under it.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add("error: " + message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add("fatal: " + message);
    }
}
