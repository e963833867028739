/*
 * Reverses flow write-offs for a batch of bills when one of their operations runs. execute first
 * finds the write-off types whose scheme lists the bill entity and names this operation among its
 * reverse operations. It filters those types by plan organisation and groups them by record
 * entity. For each record entity it queries matching record ids according to the record template,
 * loads those records with the configured select fields, and hands them to a holder that runs
 * doKdtx, or doCaKdtx when caParamMap is given. initUnWFLog and the shared unwrite-off log collect
 * header, source bill and match-condition details along the way.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.BillSelectFieldLoadHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程反核销：按单据的反核销操作，撤销相关核销类别下的核销记录。
 */
public class FlowBackWriteOffEngine extends AbstractUnWriteOffEngine {

	/**
	 * The array must be non-empty and hold one entity type, because the log, the type lookup and
	 * the organisation check read only the first element.
	 */
	private final DynamicObject[] billEntities;

	private final String operationKey;

	/**
	 * 冲销参数（caDate、caType、caBillType、caBillIdMapping 等），为空时反核销删除核销记录，否则冲销核销记录
	 */
	private final Map<String, Object> caParamMap;


	public FlowBackWriteOffEngine(DynamicObject[] billEntities, String operationKey) {
		this(billEntities, operationKey, null);
	}

	/**
	 * 冲销：其他应用冲销已核销的单据时，按单据的反核销操作找出核销记录并冲销
	 *
	 * @param caParamMap 冲销参数，为空时同反核销
	 */
	public FlowBackWriteOffEngine(DynamicObject[] billEntities, String operationKey, Map<String, Object> caParamMap) {
		this.billEntities = billEntities;
		this.operationKey = operationKey;
		this.caParamMap = caParamMap;
	}


	@Override
	protected UnWriteOffLog initUnWFLog() {
		UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
		// 操作明细内容
		UnWriteOffLogHelper.fillHeadLog(unWriteOffLog, this.getSeq(), this.operationKey, WriteOffNLogConsts.WF_MODE_FLOW);
		// 单据日志：明细
		IDataEntityType entityType = billEntities[0].getDataEntityType();
		// The bill number field name comes from the entity type, so the entity must be a
		// BillEntityType or this cast fails.
		UnWriteOffLogHelper.addSrcBillInfo(unWriteOffLog, billEntities, ((BillEntityType) entityType).getBillNo());
		return unWriteOffLog;
	}


	@Override
	protected void execute() {
		IDataEntityType entityType = billEntities[0].getDataEntityType();
		// 1.获取核销类别配置
		List<WriteOffTypeConfig> typeConfigs = getWfTypes(entityType, operationKey);
		// Ids of every bill in the batch; the record queries match any of them.
		List<Object> billIds = Stream.of(billEntities)
				.map(item -> item.get("id"))
				.collect(Collectors.toList());
		UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
		unWfPluginExtFactory.setWriteOffParamManager(this.getWriteOffParamManager());

		// 按记录单据类型汇总核销类别
		Map<String, List<WriteOffTypeConfig>> recordEntityToWFTypes = new HashMap<>(16);
		Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(billEntities);
		// 判断类别的核销方案是否包含当前单据组织
		for (int i = typeConfigs.size() - 1; i >= 0; i--) {
			// The loop runs from the end, so each per-record list holds its types in reverse
			// order. For example, configs [A, B] that both record into X give X -> [B, A], and B's
			// template later drives the query.
			WriteOffTypeConfig typeConfig = typeConfigs.get(i);
			// 如果流程核销类别勾选了核销方案，则检查单据的“组织”是否属于核销方案中的核销对象;
			// 不符合，不找出、不匹配此类别的规则。
			if (WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId())) {
				// 如果勾选了”单据组织“，不需要判断，他肯定属于核销对象
				if (!orgIdSet.contains(0L)) {
					// Only types in the plan-type set reach this check, and it is skipped when
					// orgIdSet holds 0L. Otherwise the first bill's org must be a write-off object
					// of the plan, or the type is dropped.
					Long orgId = billEntities[0].getDynamicObject("org").getLong("id");
					if (!WriteOffServerHelper.isWriteOffPlan(orgIdSet, orgId)) {
						continue;
					}
				}
			}
			String recordBillType = typeConfig.getRecordNum();
			// Types without a record entity are dropped and never reach the query step.
			if (!StringUtils.isBlank(recordBillType)) {
				MapUtils.mapGetListValue(recordEntityToWFTypes, recordBillType)
						.add(typeConfig);
			}
		}
		if (recordEntityToWFTypes.isEmpty()) {
			logger.info("\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6838\u9500\u7c7b\u522b\uff0c\u65e0\u6cd5\u8fdb\u884c\u6d41\u7a0b\u53cd\u6838\u9500\u3002");
			return;
		}
		// 3.加载核销的select字段信息
		// key: 记录单实体标识，value: 相关字段
		Map<String, Set<String>> customBillFieldMap = BillSelectFieldLoadHelper.loadFields(new ArrayList<>(recordEntityToWFTypes.keySet()));

		// 4.按记录单逐一处理反核销
		for (Map.Entry<String, List<WriteOffTypeConfig>> recordEntityToWFTypesEntry : recordEntityToWFTypes.entrySet()) {
			long start = System.currentTimeMillis();
			List<WriteOffTypeConfig> wfTypeConfigs = recordEntityToWFTypesEntry.getValue();
			List<Long> wfTypeIds = new ArrayList<>(16);
			for (WriteOffTypeConfig wfTypeConfig : wfTypeConfigs) {
				wfTypeIds.add(wfTypeConfig.getId());
			}

			// 记录单实体标识
			String recordEntity = recordEntityToWFTypesEntry.getKey();
			// All types in a group are taken to share the first one's record template; that
			// template alone picks the query.
			WriteOffTypeConfig writeOffTypeConfig = wfTypeConfigs.get(0);
			// 按记录单模板类型查询核销记录
			WriteoffTemplateTypeEnum wfRecordTemplateEnum = writeOffTypeConfig.getWfRecordTemplateEnum();

			List<Object> wfRecordIds = null;
			// If none of the three template branches applies, wfRecordIds stays null.
			if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum) {
				wfRecordIds = queryLeftRightWfRecordIds(recordEntity, wfTypeIds, billIds);
			} else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum) {
				wfRecordIds = queryUpDownWfRecordIds(recordEntity, wfTypeIds, billIds);
			} else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum) {
				wfRecordIds = queryMainAssistWfRecordIds(recordEntity, wfTypeIds, billIds);
			}
			// 加载记录单过程日志信息 - 以id为关联字段
			QFilter recordFilter = new QFilter("id", "in", wfRecordIds);
			// The match condition is logged before the emptiness check, so the log also shows
			// record entities that matched nothing.
			UnWriteOffLogHelper.addMatchCondition(this.getUnWriteOffLog(), recordEntity, recordFilter.toString(), CollectionUtils.isNotEmpty(wfRecordIds));
			if (null == wfRecordIds || wfRecordIds.isEmpty()) {
				continue;
			}

			// 加载查询字段
			String selectFields = getSelectFields(customBillFieldMap,
					wfTypeConfigs, recordEntity, wfRecordTemplateEnum);
			// 加载记录单：id，selectFields
			Collection<DynamicObject> recordEntities = loadRecordsFromDB(recordEntity, selectFields, recordFilter);

			// 5.构建反核销参数并执行
			BackWfKdtxParamHolder holder = createHolder(wfRecordTemplateEnum);
			// The holder is created per template and gets the same select fields that were used to
			// load the records.
			holder.setSelectFields(selectFields);
			handleUnWfKDTXHolder(holder, recordEntities, wfRecordTemplateEnum);
			// The two-argument constructor leaves caParamMap null, so it always takes the doKdtx
			// branch.
			if (caParamMap == null) {
				holder.doKdtx();
			} else {
				holder.doCaKdtx(caParamMap);
			}
			long end = System.currentTimeMillis();
			// The elapsed time covers the query, the load and the holder run for one record
			// entity.
			logger.info("{}:\u6d41\u7a0b\u53cd\u6838\u9500\u8017\u65f6 {} ms", String.valueOf(wfTypeIds), end - start);
		}
	}



	/**
	 * 获取核销配置
	 * a.根据操作标识找出有相应配置的核销类别；
	 * b.根据核销的数据实体，找出当次需要处理的核销类别（排除并未配置此数据实体的核销类别）
	 *
	 * @param entityType 根据核销的数据实体，找出当次需要处理的核销类别
	 * @param operationKey 操作标识
	 * @return 核销类别列表
	 */
	protected final List<WriteOffTypeConfig> getWfTypes(IDataEntityType entityType, String operationKey) {
		// Returns an empty list without loading any configs when no scheme matches; otherwise
		// getTypeConfig resolves the ids.
		List<Long> wfTypeList = getWfTypeList(operationKey, entityType.getName());
		if (wfTypeList.isEmpty()) {
			logger.info("\u6838\u9500\u7c7b\u522b\u4e3a\u7a7a");
			return Collections.emptyList();
		}
		return getTypeConfig(wfTypeList);
	}


	/**
	 * Scheme sets are loaded from cache, filtered on the bill entity and write-off type A. The
	 * filter does not include the operation, so each scheme's bill entries are scanned. A scheme
	 * counts when some entry names this bill entity and lists operationKey in its comma-separated
	 * reverse operations; for example, "unaudit,delete" matches delete.
	 */
	private List<Long> getWfTypeList(String operationKey, String reqbillEntity) {
		// 查询包含当前单据、核销类型为A的核销方案
		QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity);
		billFilter.and("writeofftype.writeofftype", "=", "A");
		Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache(
				"msmod_schemeset",
				billFilter.toArray());
		List<Long> wfTypeIdList = new ArrayList<>(8);
		for (DynamicObject schemeObj : schemeSetObjs.values()) {
			boolean isContainOp = false;
			DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
			for (DynamicObject schemeBill : schemeBills) {
				// 反核销操作标识，以逗号分隔
				String op = schemeBill.getString("rewriteoffop");
				DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
				String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
				Set<String> opSet = new HashSet<>(Arrays.asList(op.split(",")));
				if (reqbillEntity.equals(billEntity) && opSet.contains(operationKey)) {
					isContainOp = true;
				}
			}
			if (isContainOp) {
				// Each matching scheme adds its write-off type once, even when several of its
				// entries match.
				Long wfTypeId = (Long) schemeObj.getDynamicObject("writeofftype").getPkValue();
				wfTypeIdList.add(wfTypeId);
			}
		}
		return wfTypeIdList;
	}

	/**
	 * Left-right records may hold the bill on either side, so both entry.billid and
	 * entry.assbillid are matched.
	 */
	protected static List<Object> queryLeftRightWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
		// 条件：核销的单据（单据id与entry.billid相同或是 entry.assbillid）、原始核销类别id的核销记录ids
		// 查询ids，无需排序
		QFilter qFilter = new QFilter("entry.billid", "in", billIds);
		qFilter.or("entry.assbillid", "in", billIds);
		qFilter.and("writeofftypeid", "in", wfTypeIds);
		return QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
	}


	/**
	 * Up-down records are matched only on entry.billid.
	 */
	protected static List<Object> queryUpDownWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
		// 条件：核销的单据（单据id与entry.billid相同）、原始核销类别id的核销记录ids
		// 查询ids，无需排序
		QFilter qFilter = new QFilter("entry.billid", "in", billIds);
		qFilter.and("writeofftypeid", "in", wfTypeIds);
		return QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
	}


	/**
	 * Runs two queries, one on header billid and one on entry e_billid, each limited to the type
	 * ids. It joins the results without removing duplicates, so a record found by both queries
	 * appears twice.
	 */
	protected List<Object> queryMainAssistWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
		// 条件：核销的单据（单据id与billid相同或是 entry.e_billid）、原始核销类别id的核销记录ids
		// 查询ids，无需排序
		QFilter qFilterType = new QFilter("writeofftypeid", "in", wfTypeIds);

		List<Object> ids = new ArrayList<>(billIds.size());
		QFilter qFilter = new QFilter("billid", "in", billIds);
		List<Object> idsById = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.and(qFilterType).toArray(), null, -1);
		ids.addAll(idsById);

		QFilter qFilterEntryId = new QFilter("entry.e_billid", "in", billIds);
		List<Object> idsByEntryId = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilterEntryId.and(qFilterType).toArray(), null, -1);
		ids.addAll(idsByEntryId);
		return ids;
	}


	protected final DynamicObject[] getBillEntities() {
		return billEntities;
	}

	protected final String getOperationKey() {
		return operationKey;
	}

}
