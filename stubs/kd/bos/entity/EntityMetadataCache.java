package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;

/**
 * Stand-in for the host platform's metadata cache: the entity types that the host's data file
 * declares, and the form entities, read from their layouts (forms/ENTITY.json) when first asked for.
 */
public class EntityMetadataCache {
    private static final Map<String, EntityType> TYPES = new HashMap<>();

    public static void register(EntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static EntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, key -> new EntityType(key, Host.layout(key).getJSONObject("fields")));
    }
}
