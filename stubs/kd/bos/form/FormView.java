package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's form view. open reads the form's layout (forms/FORM.json: its
 * plug-in, save operation, fields and controls), creates model, view and plug-in and calls the
 * plug-in as the host does. The user's part: edit a field, open a picker, click, save.
 * Notifications are printed and kept.
 */
public class FormView {
    private final JSONObject layout;
    private final DataModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private AbstractFormPlugin plugin;
    private Object returnData;
    private boolean closed;

    private FormView(String form) {
        layout = Host.layout(form);
        EntityType type = EntityMetadataCache.getDataEntityType(form);
        model = new DataModel(this, type);
        for (EntityType.Property property : type.getProperties()) {
            String key = property.getName();
            if (property.getBasedataEntity() != null) {
                controls.put(key, new BasedataEdit(key, property.getBasedataEntity()));
            } else if ("combo".equals(property.getKind())) {
                controls.put(key, new ComboEdit(key));
            }
        }
        // A button, a tab with its tabs, or a list of an entity.
        JSONObject more = layout.containsKey("controls") ? layout.getJSONObject("controls") : new JSONObject();
        more.forEach((key, kind) -> controls.put(key, "button".equals(kind) ? new Button(key)
                : kind instanceof JSONArray ? new Tab(key, ((JSONArray) kind).toJavaList(String.class)) : new BillList(key, (String) kind)));
    }

    public static FormView open(String form, Map<String, Object> customParams) throws ReflectiveOperationException {
        FormView view = new FormView(form);
        view.formShowParameter.getCustomParams().putAll(customParams);
        view.plugin = (AbstractFormPlugin) Class.forName(view.layout.getString("plugin")).newInstance();
        view.plugin.setView(view);
        EventObject e = new EventObject(view);
        // Only these four lifecycle events are raised here; the host platform raises more, such as
        // beforeBindData before afterBindData.
        view.plugin.initialize();
        view.plugin.registerListener(e);
        view.plugin.afterCreateNewData(e);
        view.plugin.afterBindData(e);
        return view;
    }

    public DataModel getModel() {
        return model;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public boolean isEnable(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, true);
    }

    public void showErrorNotification(String message) {
        notify("error", message);
    }

    public void showTipNotification(String message) {
        notify("tip", message);
    }

    private void notify(String level, String message) {
        notifications.add(message);
        System.out.println("  [" + level + "] " + message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Only sets a flag; the host platform closes the page and hands the returned data to the
     * parent's close callback.
     */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The user edits a field; on an entry field that row becomes current. */
    public void edit(String key, Object value, int row) {
        String entry = model.getDataEntityType().findProperty(key).getEntry();
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    /** The user opens the picker of a basedata field: the rows it lists, null when it is cancelled. */
    public DynamicObjectCollection pick(String key) {
        BasedataEdit edit = getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, model.getDataEntityType().findProperty(key), parameter);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(evt));
        if (evt.isCancel()) {
            System.out.println("  picker on " + key + " cancelled");
            return null;
        }
        // Only the list filter narrows the rows; the tree filter and use org are printed but not
        // applied, unlike the host platform's picker, which applies them.
        DynamicObjectCollection rows = QueryServiceHelper.query(edit.getEntity(), "id", parameter.getListFilterParameter().toQFilters());
        System.out.println("  picker on " + key + " (tree filter " + parameter.getTreeFilterParameter().getQFilters()
                + ", use org " + parameter.getUseOrgId() + ") lists " + rows);
        return rows;
    }

    /** The user clicks a control; a plug-in that listens to it is called with it as source. */
    public void click(String key) {
        if (clickKeys.contains(key)) {
            plugin.click(new EventObject(controls.get(key)));
        }
    }

    /** The user saves: the form's save operation runs on its data, and its messages are shown. */
    public List<String> save() throws ReflectiveOperationException {
        // Only the validators of the operation plug-in run here, not its other events as on the
        // host platform.
        AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName(layout.getString("op")).newInstance();
        List<String> messages = Host.save(op, model.getDataEntityType().getName(), Collections.singletonList(model.getDataEntity()));
        messages.forEach(message -> System.out.println("  [save] " + message));
        if (messages.isEmpty()) {
            System.out.println("  [save] saved, id " + model.getValue("id"));
        }
        return messages;
    }
}
