// Stand-in for the host platform: the current user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

	/** The current user as a bos_user object (the selected fields are a subset of what is loaded). */
	public static DynamicObject getCurrentUser(String selectFields) {
		return Store.get().reference("bos_user", RequestContext.get().getCurrUserId());
	}
}
