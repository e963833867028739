// Stand-in for the host platform: deletes business data from the in-memory database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

	public static int delete(IDataEntityType type, Object[] pks) {
		Store.get().delete((DynamicObjectType) type, Arrays.asList(pks));
		return pks.length;
	}

	public static int delete(String entity, Object[] pks) {
		return delete(Meta.get(entity), pks);
	}
}
