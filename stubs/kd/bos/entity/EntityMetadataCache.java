// Stand-in for the host platform's EntityMetadataCache: every entity is base data named by "name" and "number".
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new BasedataEntityType("name", "number");
    }
}
