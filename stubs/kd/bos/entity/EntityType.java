package kd.bos.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Host;

/**
 * Stand-in for the host platform's entity metadata. Each field has a kind: text, combo, boolean,
 * decimal, date, long, an entry grid (its own fields), or else the name of the basedata entity
 * it refers to. Every entity has a long id.
 */
public class EntityType {
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public EntityType(String name, Map<String, Object> fields) {
        this.name = name;
        properties.put("id", new Property("id", null, "long"));
        add(null, fields);
    }

    @SuppressWarnings("unchecked")
    private void add(String entry, Map<String, Object> fields) {
        fields.forEach((key, kind) -> {
            properties.put(key, new Property(key, entry, kind));
            if (kind instanceof Map) {
                add(key, (Map<String, Object>) kind);
            }
        });
    }

    public String getName() {
        return name;
    }

    public Property findProperty(String name) {
        return properties.get(name);
    }

    public Collection<Property> getProperties() {
        return properties.values();
    }

    /** Sets every field of the row (or of an entry row) from the values, and the rest to their kind's default. */
    public DynamicObject fill(DynamicObject row, String entry, Map<String, Object> values) {
        for (Property property : properties.values()) {
            if (Objects.equals(property.entry, entry)) {
                row.set(property.name, property.value(values.get(property.name)));
            }
        }
        return row;
    }

    public class Property implements IDataEntityProperty {
        private final String name;
        private final String entry;
        private final Object kind;

        Property(String name, String entry, Object kind) {
            this.name = name;
            this.entry = entry;
            this.kind = kind;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The entry grid that holds the field, null for a header field. */
        public String getEntry() {
            return entry;
        }

        public Object getKind() {
            return kind;
        }

        /** The entity a basedata field refers to, null for other kinds. */
        public String getBasedataEntity() {
            return getPropertyType() == DynamicObject.class ? (String) kind : null;
        }

        @Override
        public Class<?> getPropertyType() {
            if (kind instanceof Map) {
                return DynamicObjectCollection.class;
            }
            switch ((String) kind) {
                case "text":
                case "combo":
                    return String.class;
                case "boolean":
                    return Boolean.class;
                case "decimal":
                    return BigDecimal.class;
                case "long":
                    return Long.class;
                case "date":
                    return Date.class;
                default:
                    return DynamicObject.class;
            }
        }

        /** The value the field holds for a raw value (an id for a basedata field, "yyyy-MM-dd" for a date); null gives the default. */
        @SuppressWarnings("unchecked")
        public Object value(Object raw) {
            Class<?> type = getPropertyType();
            if (type == DynamicObjectCollection.class) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                if (raw != null) {
                    for (Object values : (List<Object>) raw) {
                        rows.add(fill(new DynamicObject(), name, (Map<String, Object>) values));
                    }
                }
                return rows;
            } else if (type == String.class) {
                return raw == null ? "" : raw.toString();
            } else if (type == Boolean.class) {
                return Boolean.TRUE.equals(raw);
            } else if (type == BigDecimal.class) {
                return raw == null ? BigDecimal.ZERO : new BigDecimal(raw.toString());
            } else if (type == Long.class) {
                return raw == null ? 0L : ((Number) raw).longValue();
            } else if (raw == null || raw instanceof Date || raw instanceof DynamicObject) {
                return raw;
            } else if (type == Date.class) {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd").parse(raw.toString());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return Host.find((String) kind, Long.parseLong(raw.toString()));
        }
    }
}
