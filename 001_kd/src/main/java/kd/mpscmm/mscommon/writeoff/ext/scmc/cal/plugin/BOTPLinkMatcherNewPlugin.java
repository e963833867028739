/*
 * Restricts write-off matching to rows joined by bill link relations. For each group,
 * batchSetMatchFilter collects the objects' row ids and asks getSourceRowIds for their upstream
 * row ids. It then sets a filter for every other bill in the write-off type: matching on those
 * source ids when there are any, otherwise on rows whose link sub-entry points back to the
 * objects. getLinkSourceRowPath finds the link sub-entry field path from entity metadata, and both
 * methods depend on it.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <h3>BOTP关联关系匹配插件</h3>
 * 按单据关联关系匹配：核销对象有来源行（关联子分录）时只与其来源行匹配；
 * 没有来源行时只与由它下推的单据行匹配，被匹配单据没有关联子分录时不匹配。
 */
public class BOTPLinkMatcherNewPlugin implements IMatchPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED, WriteOffTypeIdConst.HXLB_SALE,
				WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH, WriteOffTypeIdConst.HXLB_SIMPLE_OM,
				WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED, WriteOffTypeIdConst.HXLB_PUR_OMIN);
	}

	@Override
	public Set<Long> getMachRuleIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_INRED_BOTP_MATCH,
				WriteOffTypeIdConst.PPGZ_RECEIVE_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_RECEIVERED_BOTP_MATCH,
				WriteOffTypeIdConst.PPGZ_PRODUCT_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_PRODUCTRED_BOTP_MATCH,
				WriteOffTypeIdConst.PPGZ_SALE_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_OUTRED_BOTP_MATCH,
				WriteOffTypeIdConst.PPGZ_SIMPLE_OM_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_SIMPLE_OM_RED_BOTP_MATCH,
				WriteOffTypeIdConst.PPGZ_PUR_OMIN_BOTP_MATCH);
	}

	@Override
	public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> writeOffGroups) {
		for (WriteOffGroupArgs group : writeOffGroups) {
			List<WriteOffObjectBase> objects = group.getObjects();
			if (objects.isEmpty()) {
				continue;
			}
			// LinkedHashSet drops duplicate row ids and keeps the group's order.
			Set<Object> objectIds = new LinkedHashSet<>(16);
			for (WriteOffObjectBase object : objects) {
				objectIds.add(object.getPkValue());
			}
			// The first object stands for the whole group: its bill type and main id key are used
			// to query source rows for every id.
			Set<Object> sourceRowIds = getSourceRowIds(objects.get(0), objectIds);
			for (DynamicObject billEntry : objects.get(0).getWfTypeEntity().getDynamicObjectCollection("writeoffbillentry")) {
				String billType = billEntry.getDynamicObject("writeoffbilltype").getString("number");
				DynamicObject alias = billEntry.getDynamicObject("wfbillalias");
				// The alias name is used as the filter target when the bill entry has an alias;
				// otherwise the bill type number is used.
				String target = alias == null ? billType : alias.getString("falias");
				// The side being matched from receives no filter.
				if (target.equals(srcAlias)) {
					continue;
				}
				// Upstream rows exist, so the target is limited to exactly those row ids.
				if (!sourceRowIds.isEmpty()) {
					group.setIdFilter(target, sourceRowIds.toArray());
					continue;
				}
				String linkPath = getLinkSourceRowPath(billType);
				// Without link sub-entries the target bill cannot point back to these objects, so
				// the group is marked as not matching it.
				if (linkPath == null) {
					group.setNotMatch(target);
				} else {
					// Keeps target rows whose link sub-entry source id is one of this group's row
					// ids.
					group.setFilter(target, new QFilter(linkPath, "in", objectIds));
				}
			}
		}
	}

	/**
	 * 核销对象所在单据行的来源行id（关联子分录），单据没有关联子分录时为空
	 *
	 * @param object    组内一个核销对象，取单据和主字段行id标识
	 * @param objectIds 组内核销对象的行id
	 */
	protected static Set<Object> getSourceRowIds(WriteOffObjectBase object, Set<Object> objectIds) {
		Set<Object> ids = new LinkedHashSet<>(16);
		String billType = object.getWFBillEntityName();
		String linkPath = getLinkSourceRowPath(billType);
		// Bills without link sub-entries return an empty set, which sends the caller to the
		// downstream branch.
		if (linkPath == null) {
			return ids;
		}
		QFilter filter = new QFilter(object.getMainWFFieldIdKey(), "in", objectIds);
		for (DynamicObject row : QueryServiceHelper.query(billType, linkPath + " as sid", filter.toArray())) {
			// Zero source ids mean no link and are skipped.
			if (row.getLong("sid") != 0L) {
				ids.add(row.get("sid"));
			}
		}
		return ids;
	}

	/**
	 * 单据关联子分录来源行id字段的全路径，如 billentry.billentry_lk.billentry_lk_sid；没有关联子分录时为null
	 */
	protected static String getLinkSourceRowPath(String billType) {
		// Returns the path of the first link entry type found in the entity map's iteration order.
		for (EntityType entity : EntityMetadataCache.getDataEntityType(billType).getAllEntities().values()) {
			if (entity instanceof LinkEntryType) {
				StringBuilder path = new StringBuilder(entity.getName()).append("_sid");
				// Prefixes each entity name while walking up, stopping before the root. For
				// example, billentry_lk under billentry yields
				// billentry.billentry_lk.billentry_lk_sid.
				for (IDataEntityType level = entity; level.getParent() != null; level = level.getParent()) {
					path.insert(0, level.getName() + ".");
				}
				return path.toString();
			}
		}
		return null;
	}
}
