// Stand-in for the host platform: the cache of entity metadata, read from metadata/<entity>.json on the class path.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return Meta.get(entityNumber);
	}

	/** An entity type by its id; an entity's id is its name. */
	public static MainEntityType getDataEntityTypeById(String id) {
		return Meta.get(id);
	}
}
