/*
 * Reverses fee-share write-offs for a batch of bills that share one entity type, choosing the path
 * by that type's name. The four listed source bill types go through startBackWriteOff. It finds
 * the write-off types whose scheme lists the current operation as a reverse operation. Then, for
 * each type from the last config to the first, it loads the linked records, checks them once as a
 * batch, runs an up-down back strategy for each record and submits that type's holder with doKdtx.
 * The two fee-share record entities go through startHandBackWriteOff, which treats the entities
 * themselves as the records. Within one call, every strategy receives the same sequence from
 * WriteSeqHelper.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.IBackFsStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsKdtxParamHolder;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl.AbstractBackFsStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl.UpDownBackFsStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;

import org.apache.commons.lang3.StringUtils;

public class ReverseFeeShareEngine {

	private static final Log logger = LogFactory.getLog(ReverseFeeShareEngine.class);

	/**
	 * Only the first element's entity name decides the path, so all elements are expected to share
	 * one type. A null or empty array, or a type not listed here, returns without doing anything.
	 */
	public static void execute(DynamicObject[] dataEntities,String operationKey, Map<String, Object> paramMap) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		String billType = dataEntities[0].getDataEntityType().getName();
		if ("cal_costrecord_subentity".equals(billType)
				|| "im_saloutbill".equals(billType)
				|| "ap_finapbill".equals(billType)
				|| "ap_busbill".equals(billType)) {
			startBackWriteOff(dataEntities,operationKey);
		} else if ("cal_sale_feeshare_record".equals(billType)
				|| "cal_feeshare_newrecord".equals(billType)) {
			startHandBackWriteOff(dataEntities);
		}
	}

	private static void startBackWriteOff(DynamicObject[] dataEntities,String operationKey) {

		// One sequence value is taken per call and handed to every strategy built below, across
		// all write-off types.
		String seq = WriteSeqHelper.getSeq();
		IDataEntityType entityType = dataEntities[0].getDataEntityType();
		String billType = entityType.getName();
		List<FeeShareTypeConfig> typeConfigs = getWfTypes(entityType,operationKey);

		// A single plugin factory is shared by every type's holder and by the batch checks, so it
		// lives across the whole loop.
		UnFsPluginExtFactory unWfPluginExtFactory = new UnFsPluginExtFactory();

		//倒序循环核销类型配置
		for (int i = typeConfigs.size() - 1; i >= 0; i--) {

			// A config with a blank record entity number cannot locate any records, so it is
			// skipped before anything is loaded.
			FeeShareTypeConfig typeConfig = typeConfigs.get(i);
			String recordBillType = typeConfig.getRecordNum();
			if (StringUtils.isBlank(recordBillType)) {
				continue;
			}

			// Records come back grouped by source bill id, so a record linked to several bills in
			// this batch can appear under each of them.
			Map<Long, List<DynamicObject>> wfRecordMap = FeeShareRecordHelper.loadWfRecord(typeConfig, dataEntities);
			// Each type gets a fresh holder that collects its transactional work until doKdtx
			// submits it.
			BackFsKdtxParamHolder holder = new BackFsKdtxParamHolder();
			holder.setUnWfPluginExtFactory(unWfPluginExtFactory);

			List<DynamicObject> allWfRecordList = mergeWfRecord(wfRecordMap);

			// The check runs once over the de-duplicated records, before any strategy touches
			// them.
			unWfPluginExtFactory.batchCheck(allWfRecordList, typeConfig, false);

			for (DynamicObject entity : dataEntities) {
				Long billId = (Long) entity.getPkValue();
				// A bill with no linked records gets an empty list and is passed over.
				List<DynamicObject> recordList = wfRecordMap.getOrDefault(billId, Collections.emptyList());

				//循环核销记录
				for (DynamicObject record : recordList) {
					// Each record gets its own strategy, scoped to the current bill alone through
					// a one-element id list.
					AbstractBackFsStrategy upDown = new UpDownBackFsStrategy();
					upDown.setFlowBillType(billType);
					upDown.setFlowBillIds(Collections.singletonList(billId));

					setBackWfStrategyParam(typeConfig, seq, holder, upDown);
					upDown.backWriteOff(record);
				}
			}

			// Everything collected for this type is submitted before the loop moves on to the
			// preceding config.
			holder.doKdtx();
		}
	}

	/**
	 * 合并多个核销记录信息，过滤重复数据
	 *
	 */
	private static List<DynamicObject> mergeWfRecord(Map<Long, List<DynamicObject>> wfRecordMap) {
		// Records are keyed by primary key with putIfAbsent, so the first occurrence wins. For
		// example, if bills 1 and 2 both map to record 7, the result holds record 7 once.
		Map<Long, DynamicObject> newWfRecordMap = new HashMap<>(16);

		for (Map.Entry<Long, List<DynamicObject>> entry : wfRecordMap.entrySet()) {
			List<DynamicObject> wfRecordList = entry.getValue();
			for (DynamicObject wfRecord : wfRecordList) {
				newWfRecordMap.putIfAbsent((Long) wfRecord.getPkValue(), wfRecord);
			}

		}
		return new ArrayList<>(newWfRecordMap.values());
	}

	/**
	 * Ids from the schemes are loaded as types and filtered again on writeofftype "B". An id
	 * therefore reaches the result only if the type itself is of that kind.
	 */
	private static List<FeeShareTypeConfig> getWfTypes(IDataEntityType entityType,String operationKey) {
		List<FeeShareTypeConfig> list = new ArrayList<>(16);
		List<Long> wfTypeList = getWfTypeList(operationKey,entityType.getName());
		if (wfTypeList.isEmpty()) {
			logger.info("核销类别为空");
			// An empty result makes the caller's type loop do nothing.
			return Collections.emptyList();
		}

		QFilter typeFilter = new QFilter("id", "in", wfTypeList);
		typeFilter.and("writeofftype", "=", "B");//核销

		Map<Object, DynamicObject> writeOffObjs = BusinessDataServiceHelper.loadFromCache(
				"msmod_writeofftype", typeFilter.toArray());
		for (DynamicObject wfType : writeOffObjs.values()) {
			list.add(FeeShareTypeConfig.build(wfType));
		}
		return list;
	}


	/**
	 * Collects the write-off type id of each scheme that has a bill row for the requesting entity
	 * whose comma-separated rewriteoffop holds operationKey exactly. For example, "unaudit,delete"
	 * matches "delete" but not "del". One id is added per matching scheme, so two schemes on the
	 * same type add it twice.
	 */
	private static List<Long> getWfTypeList(String operationKey,String reqbillEntity) {
		QFilter billFilter =  new QFilter("msmod_scheme_bill.writeoffbill.wfbill","=",reqbillEntity);//根据请求单据来
		billFilter.and("writeofftype.writeofftype", "=", "B");//核销
		Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper
				.loadFromCache("msmod_schemeset", billFilter.toArray());
		List<Long> wfTypeIdList = new ArrayList<>(8);

		for (DynamicObject schemeObj : schemeSetObjs.values()) {
			/** 判断方案中当前单据的反核销操作是否包含当前操作 */
			boolean isContainOp = false;
			DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
			// The query already requires a row for this bill, but a scheme can also hold rows for
			// other bills. Each row is therefore rechecked so that another bill's operations do
			// not count.
			for (DynamicObject schemeBill : schemeBills) {
				String op = schemeBill.getString("rewriteoffop");
				// 判断来源方案是否有当前操作执行
				DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
				String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
				String[] ops = op.split(",");
				Set<String> opSet = new HashSet<>(Arrays.asList(ops));
				if(reqbillEntity.equals(billEntity)&&opSet.contains(operationKey)){
					isContainOp = true;
				}
			}
			if(isContainOp){
				Long wfTypeId = (Long) schemeObj.getDynamicObject("writeofftype").getPkValue();
				wfTypeIdList.add(wfTypeId);

			}

		}
		return wfTypeIdList;

	}

	/**
	 * Builds a new msmod_updownwfrecordt_inh object. Its headwfinfo_tag is set to a fixed JSON
	 * auto list that embeds autoBillNo, and wfnumber is set to sortId. One entry row is added per
	 * entryBillNo, and the object is appended to the caller's list.
	 */
	public static void getDynamicObject(List<DynamicObject> objects,String sortId,String autoBillNo ,String...entryBillNo){
		DynamicObject dysObj = BusinessDataServiceHelper.newDynamicObject("msmod_updownwfrecordt_inh");
		String wfInfo = "{\"autoList\":[{\"billId\":1118072973727679488,\"billNo\":\""+autoBillNo+"\",\"billType\":\"im_transinbill\",\"delete\":true,\"filterString\":\"\"}]}";
		dysObj.set("headwfinfo_tag",wfInfo);
		dysObj.set("wfnumber",sortId);
		DynamicObjectCollection dynamicObjectCollection = dysObj.getDynamicObjectCollection("entry");

		for(String billNo : entryBillNo){
			DynamicObject object = dynamicObjectCollection.addNew();
			object.set("billno",billNo);
		}
		objects.add(dysObj);


	}



	/**
	 * 单类型核销启动反写。
	 *
	 * @param dataEntities
	 */
	private static void startHandBackWriteOff(DynamicObject[] dataEntities) {
		// One sequence value is shared by every strategy in this batch.
		String seq = WriteSeqHelper.getSeq();
		String name = dataEntities[0].getDataEntityType().getName();

		//获取核销模板类型
		WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(name);
		// An entity with no known template type ends the call before anything is checked.
		if( wfTemplateType == null) {
			return;
		}

		// The first entity's write-off type is used for the whole batch; without it nothing runs.
		DynamicObject wfTypeOb = dataEntities[0].getDynamicObject("writeofftypeid");
		if(wfTypeOb == null) {
			return;
		}

		//数据预处理
		List<DynamicObject> records = new ArrayList<>(Arrays.asList(dataEntities));
		//提前检查
		BackFsKdtxParamHolder holder = new BackFsKdtxParamHolder();
		FeeShareTypeConfig wfType = getWfType(dataEntities[0]);
		holder.getUnWfPluginExtFactory().batchCheck(records, wfType, false);

		// Only the up-down template runs strategies. Other templates still reach doKdtx with only
		// the check done.
		if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN.equals(wfTemplateType)) {
			for (DynamicObject entry : dataEntities) {
				UpDownBackFsStrategy upDown = new UpDownBackFsStrategy();
				setBackWfStrategyParam(wfType, seq, holder, upDown);
				upDown.backWriteOff(entry);
			}
		}
		holder.doKdtx();

	}

	/**
	 * 设置<b><i>反向核销策略</i></b>需要的参数。
	 * @param wfType
	 * @param seq
	 * @param holder
	 * @param strategy
	 */
	private static void setBackWfStrategyParam(FeeShareTypeConfig wfType, String seq,
											   BackFsKdtxParamHolder holder, IBackFsStrategy strategy) {
		// Only abstract strategies receive the sequence, holder and config. The type is registered
		// on the holder in every case.
		if (strategy instanceof AbstractBackFsStrategy) {
			AbstractBackFsStrategy abstractBackWfStrategy = (AbstractBackFsStrategy) strategy;
			abstractBackWfStrategy.setSeq(seq);
			abstractBackWfStrategy.setHolder(holder);
			abstractBackWfStrategy.setTypeConfig(wfType);
		}
		holder.addWfType(wfType);
	}

	/**
	 * 获取核销类型的配置
	 * @param wfRecord
	 * @return
	 */
	private static FeeShareTypeConfig getWfType(DynamicObject wfRecord) {
		// The caller has already confirmed that writeofftypeid is set on the first entity, and the
		// config is loaded from cache by its primary key.
		DynamicObject wfTypeOb = wfRecord.getDynamicObject("writeofftypeid");
		DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(wfTypeOb.getPkValue(), "msmod_writeofftype");
		return FeeShareTypeConfig.build(writeOffObj);
	}

}
