package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's query service: the stored rows of an entity that match every filter. */
public class QueryServiceHelper {
    /**
     * The field list is ignored. The stored rows themselves come back with every field, while the
     * platform's query returns new rows that hold only the named fields.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Host.rows(entity)) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = query(entity, fields, filters);
        return result.isEmpty() ? null : result.get(0);
    }
}
