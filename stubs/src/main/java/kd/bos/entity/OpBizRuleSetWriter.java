// Stand-in for the host platform: writes the operation business-rule sets of entities; an entity's operations listed in a set run the
// rule's handler (see OperationServiceHelper).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetWriter {

	/** Replaces the entity's set of the rule with one holding these operations. */
	public static void saveOpBizRuleSet(String entityNumber, String opBizRule, List<String> operations) {
		deleteOpBizRuleSet(entityNumber, opBizRule);
		DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject");
		// Every entity is known to the platform: its entity object is made where no row holds it yet.
		if (entityObject == null) {
			entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
			entityObject.set("id", entityNumber);
			entityObject.set("number", entityNumber);
			entityObject.set("name", EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue());
			SaveServiceHelper.save(new DynamicObject[] { entityObject });
		}
		DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
		set.set("objecttype", entityObject);
		set.set("opbizrule", opBizRule);
		set.set("operations", String.join(",", operations));
		SaveServiceHelper.save(new DynamicObject[] { set });
	}

	public static void deleteOpBizRuleSet(String entityNumber, String opBizRule) {
		List<DynamicObject> sets = OpBizRuleSetReader.load(new QFilter("objecttype", "=", entityNumber).and("opbizrule", "=", opBizRule).toArray());
		DeleteServiceHelper.delete("bos_opbizruleset", sets.stream().map(DynamicObject::getPkValue).toArray());
	}
}
