package kd.bos.entity.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;

/**
 * Stand-in for the host platform's data model of an open form: its data row, new with id 0, and
 * the current row of each entry grid. An entry field given without a row works on its grid's
 * current row; a change of value is handed to the form's plug-in.
 */
public class DataModel {
    private final FormView view;
    private final EntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, EntityType type) {
        this.view = view;
        this.type = type;
        this.data = type.fill(new DynamicObject(), null, Collections.emptyMap());
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    /** A basedata field takes its row or its row's id. */
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        EntityType.Property property = type.findProperty(key);
        Object newValue = property.value(value);
        if (target == null || Objects.equals(target.get(key), newValue)) {
            return;
        }
        target.set(key, newValue);
        view.getPlugin().propertyChanged(new PropertyChangedArgs(property, new ChangeData(row, newValue)));
    }

    /** Adds a row to an entry grid, numbered by seq from 1, and makes it current. */
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        DynamicObject row = type.fill(new DynamicObject(), entry, Collections.emptyMap());
        row.set("seq", rows.size() + 1);
        rows.add(row);
        setEntryCurrentRowIndex(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    public void deleteEntryData(String entry) {
        data.getDynamicObjectCollection(entry).clear();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    private int currentRow(String key) {
        String entry = type.findProperty(key).getEntry();
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    private DynamicObject target(String key, int row) {
        String entry = type.findProperty(key).getEntry();
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row < rows.size() ? rows.get(row) : null;
    }
}
