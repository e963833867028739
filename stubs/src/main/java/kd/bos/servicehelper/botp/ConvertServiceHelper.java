// Stand-in for the host platform: BOTP push, a small working replacement. It makes target bills from source bills as
// a conversion rule (botp_convertrule) says: one target bill per source bill, one target row per selected source row
// of the rule's source entry, fields copied by the rule's field map (or taken from a custom parameter), and a link row
// (<link entry>_sbillid, <link entry>_sid) back to each source row where the target entry has a link sub-entry. The
// target bills get their ids but are not saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertServiceHelper {

	/**
	 * @param sourceEntity the source bill
	 * @param targetEntity the target bill
	 * @param ruleId the conversion rule: its number, or its id
	 * @param sourceIds ids of the source rows of the rule's source entry (of the source bills when it has none; a
	 *            source bill's id selects all its rows), in the order the target rows follow
	 * @param customParams values for field-map rows that name a parameter
	 * @return the target bills, unsaved
	 */
	public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, Collection<?> sourceIds,
			Map<String, String> customParams) {
		QFilter ruleFilter = new QFilter("number", "=", ruleId);
		if (ruleId != null && ruleId.matches("\\d+")) {
			ruleFilter.or("id", "=", Long.valueOf(ruleId));
		}
		DynamicObject[] rules = BusinessDataServiceHelper.load("botp_convertrule", "id", ruleFilter.toArray());
		DynamicObject rule = rules.length == 0 ? null : rules[0];
		if (rule == null || !sourceEntity.equals(rule.getString("sourceentity")) || !targetEntity.equals(rule.getString("targetentity"))) {
			throw new KDBizException("No conversion rule " + ruleId + " from " + sourceEntity + " to " + targetEntity);
		}
		String sourceEntry = rule.getString("sourceentry");
		String targetEntry = rule.getString("targetentry");
		boolean byRow = sourceEntry != null && !sourceEntry.trim().isEmpty();
		// source bill id -> selected source rows (or the bill itself), in the order asked for
		Map<Object, List<Object>> billRows = new LinkedHashMap<>();
		if (byRow) {
			Map<Object, Object> rowBill = new LinkedHashMap<>();
			Map<Object, List<Object>> wholeBills = new LinkedHashMap<>();
			String rowId = sourceEntry + ".id";
			for (DynamicObject row : QueryServiceHelper.query(sourceEntity, "id," + rowId,
					new QFilter(rowId, "in", sourceIds).or("id", "in", sourceIds).toArray())) {
				rowBill.put(row.get(rowId), row.get("id"));
				wholeBills.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row.get(rowId));
			}
			for (Object id : sourceIds) {
				if (rowBill.containsKey(id)) {
					billRows.computeIfAbsent(rowBill.get(id), k -> new ArrayList<>()).add(id);
				} else if (wholeBills.containsKey(id)) {
					// a source bill id selects all its rows
					billRows.computeIfAbsent(id, k -> new ArrayList<>()).addAll(wholeBills.get(id));
				}
			}
		} else {
			sourceIds.forEach(id -> billRows.put(id, new ArrayList<>()));
		}
		MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(sourceEntity);
		Map<Object, DynamicObject> sourceBills = new LinkedHashMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(billRows.keySet().toArray(), sourceType)) {
			sourceBills.put(bill.getPkValue(), bill);
		}
		List<DynamicObject> targets = new ArrayList<>();
		for (Map.Entry<Object, List<Object>> entry : billRows.entrySet()) {
			DynamicObject sourceBill = sourceBills.get(entry.getKey());
			if (sourceBill == null) {
				continue;
			}
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
			target.set("id", DB.genLongId(target.getDataEntityType().getAlias()));
			List<DynamicObject> sourceRows = new ArrayList<>();
			if (byRow) {
				for (DynamicObject row : sourceBill.getDynamicObjectCollection(sourceEntry)) {
					if (entry.getValue().contains(row.getPkValue())) {
						sourceRows.add(row);
					}
				}
				sourceRows.sort((a, b) -> entry.getValue().indexOf(a.getPkValue()) - entry.getValue().indexOf(b.getPkValue()));
			}
			mapFields(rule, sourceBill, sourceBill, target, customParams, null);
			if (targetEntry == null || targetEntry.trim().isEmpty()) {
				addLink(target, sourceBill, sourceBill);
			} else {
				DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
				for (DynamicObject sourceRow : byRow ? sourceRows : List.of(sourceBill)) {
					DynamicObject targetRow = targetRows.addNew();
					targetRow.set("id", DB.genLongId(targetRow.getDataEntityType().getAlias()));
					mapFields(rule, sourceBill, sourceRow, targetRow, customParams, targetEntry);
					addLink(targetRow, sourceBill, sourceRow);
				}
			}
			targets.add(target);
		}
		return targets;
	}

	/** Copies the field-map rows whose target field lies on this level: the head (targetEntry null) or a row of the target entry. */
	private static void mapFields(DynamicObject rule, DynamicObject sourceBill, DynamicObject sourceRow, DynamicObject target,
			Map<String, String> customParams, String targetEntry) {
		MainEntityType targetType = MetadataServiceHelper.getDataEntityType(rule.getString("targetentity"));
		for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
			String targetField = map.getString("targetfield");
			IDataEntityProperty property = targetType.findProperty(targetField);
			boolean onLevel = property != null && (targetEntry == null ? !(property.getParent() instanceof EntryType)
					: targetEntry.equals(property.getParent().getName()));
			if (!onLevel) {
				continue;
			}
			String paramKey = map.getString("paramkey");
			Object value;
			if (paramKey != null && !paramKey.trim().isEmpty()) {
				value = customParams == null ? null : customParams.get(paramKey);
			} else {
				String sourceField = map.getString("sourcefield");
				value = sourceRow.containsProperty(sourceField) ? sourceRow.get(sourceField) : sourceBill.get(sourceField);
			}
			target.set(targetField, value);
		}
	}

	private static void addLink(DynamicObject targetRow, DynamicObject sourceBill, DynamicObject sourceRow) {
		for (IDataEntityProperty property : targetRow.getDataEntityType().getProperties()) {
			if (property instanceof EntryProp && ((EntryProp) property).getItemType() instanceof LinkEntryType) {
				DynamicObject link = targetRow.getDynamicObjectCollection(property.getName()).addNew();
				link.set(property.getName() + "_sbillid", sourceBill.getPkValue());
				link.set(property.getName() + "_sid", sourceRow.getPkValue());
			}
		}
	}
}
