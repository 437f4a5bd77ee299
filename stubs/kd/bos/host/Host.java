package kd.bos.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in for the host platform's own part: its data store, loaded from a data file, the form
 * layouts, and the run of an operation plug-in over rows.
 */
public class Host {
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static long nextId = 1000000L;

    public static List<DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    public static DynamicObject find(String entity, long id) {
        return rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

    /**
     * Loads a data file in place of the store: "context" holds the user and the login org, "types"
     * the fields of each entity, "rows" the rows of each entity, a basedata field given by the id
     * of the row it refers to.
     */
    public static void load(String file) throws IOException {
        JSONObject data;
        try (InputStream in = new FileInputStream(file)) {
            data = JSON.parseObject(in, JSONObject.class);
        }
        STORE.clear();
        RequestContext.get().setCurrUserId(data.getJSONObject("context").getLongValue("user"));
        RequestContext.get().setOrgId(data.getJSONObject("context").getLongValue("org"));
        JSONObject types = data.getJSONObject("types");
        types.keySet().forEach(name -> EntityMetadataCache.register(new EntityType(name, types.getJSONObject(name))));
        JSONObject rows = data.getJSONObject("rows");
        // Every row exists, with its id, before any is filled, so that a row may refer to any other.
        rows.forEach((entity, list) -> ((JSONArray) list).forEach(values -> {
            DynamicObject row = new DynamicObject();
            row.set("id", ((JSONObject) values).getLong("id"));
            rows(entity).add(row);
        }));
        rows.forEach((entity, list) -> {
            for (int i = 0; i < ((JSONArray) list).size(); i++) {
                EntityMetadataCache.getDataEntityType(entity).fill(rows(entity).get(i), null, ((JSONArray) list).getJSONObject(i));
            }
        });
    }

    /** The layout of a form, forms/FORM.json on the class path. */
    public static JSONObject layout(String form) {
        try (InputStream in = Host.class.getResourceAsStream("/forms/" + form + ".json")) {
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs an operation plug-in over rows of an entity: each validator it adds checks them, and
     * with no message the rows are stored, each new one with a new id. Gives the messages.
     */
    public static List<String> save(AbstractOperationServicePlugIn op, String entity, List<DynamicObject> rows) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        op.onAddValidators(args);
        ExtendedDataEntity[] dataEntities = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            messages.addAll(validator.getMessages());
        }
        if (messages.isEmpty()) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == 0L) {
                    row.set("id", nextId++);
                    rows(entity).add(row);
                }
            }
        }
        return messages;
    }
}
