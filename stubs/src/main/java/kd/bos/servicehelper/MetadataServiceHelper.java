// Stand-in for the host platform: metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return Meta.get(entityNumber);
	}
}
