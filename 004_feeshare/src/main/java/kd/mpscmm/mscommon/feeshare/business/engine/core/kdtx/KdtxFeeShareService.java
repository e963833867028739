/*
 * Saves fee-share reconciliation records and passes the follow-up work to eventual-consistency
 * services through ECServiceHelper.execute. There is one call to generate write-off records, one
 * call per database route to write back business bills, and one call per extension plugin. Before
 * saving, kdtxWriteOffRecord flags entry rows for the actual-fee and estimated-fee share types and
 * converts the cost rows into the accounting org's base currency. Every call builds its own
 * FsParam, logs a task entry through the optional FeeShareLogInfo and passes the first business
 * info as the key. Call failures are logged and rethrown as KDBizException.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.listener.FsRollbackListener;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualAutoFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.feeshare.common.kdtxargs.FsParam;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.AbstractFeeShareExtPlugin;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper.StandardAmtExchange;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.TaskLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * State shared by all three entry points: the fee-share type, the execution context and the isAsyn
 * flag. The first business info is the key for every call and every task log entry, so the set
 * given to the constructor must not be empty.
 */
public class KdtxFeeShareService {
    
    /** 最终一致应用编码 **/
    private static final String KDTX_FEESHARERECORD_SCENE_CODE = "msmod_feeshare";
    
    /** 最终一致子场景编码-生成核销记录 **/
    private static final String KDTX_FEESHARERECORD_GENERATE_SUBSCENE_CODE = "msmod_feeshare_record";
    
    /** 最终一致子场景编码-回写业务单据 **/
    private static final String KDTX_FEESHARE_WRITEBACK_SUBSCENE_CODE = "msmod_feeshare_writeback";
    
    /**
     * Subscene code for the per-plugin calls made in kdtxWfPlugin.
     */
    private static final String KDTX_FEESHARE_PLUGIN_SUBSCENE_CODE = "msmod_feeshare_plugin";
    
    /** 最终一致服务-生成核销记录 **/
    private static final String KDTX_FEESHARE_RECORD_GENERATE_SERVICE = "FeeShareRecordService";
    
    /** 最终一致服务-回写核销单据 **/
    private static final String KDTX_FEESHARE_WRITEBACK_SERVICE = "FeeShareWriteBackService";
    
    /** 最终一致服务-业务插件 **/
    private static final String KDTX_FEESHARE_PLUGIN_SERVICE = "FeeSharePluginService";

    private static final Log logger = LogFactory.getLog(KdtxFeeShareService.class);
    
    /** 执行上下文 **/
    private FeeShareExecuteContext executeContext;
    
    /**
     * Copied from the constructor's set into a list so that get(0) can supply the business key.
     * Which element comes first follows the set's iteration order.
     */
    private List<String> businessInfos;

    /** 核销类型 **/
    private FeeShareTypeConfig fsType;

    /** 是否异步 **/
    private boolean isAsyn;

    /** 核销日志 **/
    private FeeShareLogInfo writeOffLog;

    /**
     * isManualWriteOff is inverted into isAsyn: manual runs pass false to every ECServiceHelper
     * call, and other runs pass true.
     */
    public KdtxFeeShareService(Set<String> businessInfos, FeeShareTypeConfig wfType, boolean isManualWriteOff,
                               FeeShareExecuteContext executeContext) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.fsType = wfType;
        this.isAsyn = !isManualWriteOff;
        this.executeContext = executeContext;
    }

    /**
     * 保存勾稽记录并调用最终一致服务生成核销记录
     * @param wfType
     * @param recordList
     */
    public void kdtxWriteOffRecord(FeeShareTypeConfig wfType, List<DynamicObject> recordList) {
        FsParam commonParam = new FsParam();
        
        // A null or empty list returns before anything is saved, logged or called.
        if (CollectionUtils.isEmpty(recordList)) {
            return;
        }

        // Only the actual-fee and estimated-fee share types have their rows flagged and converted.
        // compareTo(...) == 0 compares the type ids by value.
        if ((wfType.getId().compareTo(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE) == 0)
        		|| (wfType.getId().compareTo(WriteOffTypeIdConst.HXLB_ESTFEE_SHARE) == 0)) {
        	resolveFeeShareRecord(recordList);
        }

        // The entity type of the first record supplies both the bill number and the database route
        // key for the whole list.
        DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
        // 保存勾稽记录
        List<Object> successIds = saveRecord(records);
        // 注册回滚监听
        if (TX.inTX()) {
            // The listener receives the record number and the saved ids. It is registered only
            // when a transaction is active.
            TX.addCommitListener(FsRollbackListener.create(wfType.getRecordNum(), successIds));
        }
        
        commonParam.setBillNumber(records[0].getDataEntityType().getName());

        String dbRouteKey = records[0].getDataEntityType().getDBRouteKey();
        commonParam.setDbRout(dbRouteKey);
        commonParam.setWfTypeId(wfType.getId());
        commonParam.setIds(successIds);
        
        // The task entry is logged before the call and its id travels in the param. The id is 0
        // when no log was set.
        long taskLogId = logWriteOffTask(TaskLang.generateRecord(), KDTX_FEESHARE_RECORD_GENERATE_SERVICE, KDTX_FEESHARERECORD_GENERATE_SUBSCENE_CODE,
                commonParam);
        commonParam.setLogId(taskLogId);

        // The mode code comes from the request type, "1", "2" or "3", or an empty string.
        commonParam.setIsWfMode(getIsMode());
        commonParam.setWfExtParams(wfType.getWfExtParams());
        try {
        	// 调用服务-生成核销记录
            ECServiceHelper.execute(KDTX_FEESHARERECORD_SCENE_CODE, KDTX_FEESHARERECORD_GENERATE_SUBSCENE_CODE, "mpscmm", "mscommon", dbRouteKey,
            		KDTX_FEESHARE_RECORD_GENERATE_SERVICE, businessInfos, commonParam, businessInfos.get(0), this.isAsyn); 
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            // Unlike the other two call paths, this message also appends the exception message.
            throw new KDBizException(EngineLang.kdtxCallFail(e) + e.getMessage());
        }
    }
    
    /**
     * Works in two passes with bulk lookups in between. The first pass stamps a number on each
     * record, flags its rows and fills maps keyed by record id. Next, the base currency per
     * accounting org and the exchange-rate dates from the payable bills are loaded. The second
     * pass fills the cost rows from those maps.
     */
    private void resolveFeeShareRecord(List<DynamicObject> records) {
    	logger.info("启用核销平台费用分摊，费用分摊勾稽记录数量为：" + records.size());
    	
    	Set<Long> apbillids = new HashSet<>(16);
    	Set<Long> apbillentryids = new HashSet<>(16);
    	Set<Long> calorgs = new HashSet<>(16);
    	boolean isActualFeeShare = false;
    	Map<Long, DynamicObject> calorg2CurrencyMap = new HashMap<>(4);
    	Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<>(4);
    	Map<Long, DynamicObject> feeRecordId2CurrencyMap = new HashMap<>(4);
    	
    	Map<Long, Long> apeid2FeeRecordIdMap = new HashMap<>(16);
    	Map<Long, Date> feeRecordId2ExrateDateMap = new HashMap<>(16);
    	Map<Long, DynamicObject> feeRecordId2ExpenseItemMap = new HashMap<>(16);
    	
    	for (DynamicObject record : records) {
    		Long id = record.getLong("id");
    		// The 17-digit yyyyMMddHHmmssSSS text fits in a long. Records handled within the same
    		// millisecond get the same number.
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    		long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
    		
    		record.set("wfnumber", shareNum);
    		// Collects the org ids so that their accounting systems can be loaded in one query.
    		calorgs.add(record.getLong("org.id"));
	    	DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
	    	for (DynamicObject entryrow : entry) {
	    		String entity = entryrow.getString("billtype.id");
	    		// 成本单据
	    		if ("cal_costrecord_subentity".equals(entity)) {
	    			// Cost rows are flagged false here and filled in the second pass.
	    			entryrow.set("ismianbill", false);
	    		} else {	// 成本单据以外的都是主单据
	    			// A single ap_finapbill row in any record switches the exchange-date lookup
	    			// for all records to ap_finapbill. Otherwise ap_busbill is queried.
	    			if ("ap_finapbill".equals(entity)) {
	    				isActualFeeShare = true;
	    			}
	    			entryrow.set("ismianbill", true);
	    			apbillids.add(entryrow.getLong("billid"));
	    			apbillentryids.add(entryrow.getLong("billentryid"));
	    			// When a record has several main rows, the currency and expense item of the
	    			// last row overwrite the earlier ones. Each main entry id still maps back to
	    			// its record.
	    			feeRecordId2CurrencyMap.put(id, entryrow.getDynamicObject("sharecurrency"));
	    			
	    			apeid2FeeRecordIdMap.put(entryrow.getLong("billentryid"), id);
	    			feeRecordId2ExpenseItemMap.put(id, entryrow.getDynamicObject("expenseitem"));
	    		}
	    	}
    	}
    	
    	// Loads the accounting system of each collected org with its base currency, currency
    	// precision and exchange-rate table. Orgs with no match get no map entries.
    	Map<Object, DynamicObject> baseCurrency = BusinessDataServiceHelper.loadFromCache("bd_accountingsys_base", "baseacctorg,basecurrrency,basecurrrency.amtprecision,exratetable", new QFilter("baseacctorg", "in", calorgs).toArray());
    	for (DynamicObject dynamicObject : baseCurrency.values()) {
    		Long calorgId = dynamicObject.getDynamicObject("baseacctorg").getLong("id");
    		DynamicObject basecurrrency = dynamicObject.getDynamicObject("basecurrrency");
    		Long exratetable = dynamicObject.getDynamicObject("exratetable").getLong("id");
    		calorg2CurrencyMap.put(calorgId, basecurrrency);
    		// One exchanger per org, built from that org's base currency and exchange-rate table.
    		calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
		}
    	
    	if (isActualFeeShare) {
    		QFilter filter = new QFilter("id", "in", apbillids);
    		filter.and("detailentry.id", "in", apbillentryids);
    		DynamicObjectCollection aps = QueryServiceHelper.query("ap_finapbill", "exratedate,detailentry.id as entryid", filter.toArray(), null);
    		for (DynamicObject ap : aps) {
    			Long entryid = ap.getLong("entryid");
    			Date exratedate = ap.getDate("exratedate");
    			
    			Long feeRecordId = apeid2FeeRecordIdMap.get(entryid);
    			// When a record has several main entries, the date of the last queried row is the
    			// one kept.
    			feeRecordId2ExrateDateMap.put(feeRecordId, exratedate);
        	}
    	} else {
    		QFilter filter = new QFilter("id", "in", apbillids);
    		filter.and("entry.id", "in", apbillentryids);
    		DynamicObjectCollection aps = QueryServiceHelper.query("ap_busbill", "exratedate,entry.id as entryid", filter.toArray(), null);
    		for (DynamicObject ap : aps) {
    			Long entryid = ap.getLong("entryid");
    			Date exratedate = ap.getDate("exratedate");
    			
    			Long feeRecordId = apeid2FeeRecordIdMap.get(entryid);
    			feeRecordId2ExrateDateMap.put(feeRecordId, exratedate);
        	}
    	}
    	
    	for (DynamicObject record : records) {
    		Long id = record.getLong("id");
    		long calorgid = record.getLong("org.id");
    		// Null when the org had no accounting system, and the conversion below is then
    		// skipped.
    		DynamicObject currency = calorg2CurrencyMap.get(calorgid);
    		DynamicObject feeRecordCurrency = feeRecordId2CurrencyMap.get(id);
    		Date exrateDate = feeRecordId2ExrateDateMap.get(id);
    		DynamicObject expenseItem = feeRecordId2ExpenseItemMap.get(id);
    		
    		DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
    		for (DynamicObject entryrow : entry) {
    			// Main rows keep their own values; only cost rows are filled.
    			boolean isMainBill = entryrow.getBoolean("ismianbill");
        		if (isMainBill ) {
        			continue;
        		}
        		
        		// The expense item is copied before the currency check, so it is set even when the
        		// amounts stay unchanged.
        		entryrow.set("expenseitem", expenseItem);
        		BigDecimal shareamount = entryrow.getBigDecimal("shareamount");
        		
        		// Without a base currency or a share currency, the cost row keeps its amounts and
        		// currency.
        		if (currency == null || feeRecordCurrency == null) {
        			continue;
        		}
        		
        		// 无需换算
        		if (currency.getLong("id") == feeRecordCurrency.getLong("id")) {
    	    		entryrow.set("e_amount", shareamount);
    	    		entryrow.set("e_taxamount", shareamount);
    	    		entryrow.set("currency_id", currency.getLong("id"));	// 分摊到的单据币别取本位币
    	    		entryrow.set("sharecurrency_id", currency.getLong("id"));
        		} else {
        			// Converts from the record's share currency at the bill's exchange-rate date.
        			// The result also overwrites shareamount and sharetaxamount, so all four
        			// fields end in base currency.
        			shareamount = calorg2StandardAmtExchangeMap.get(calorgid).exchangeToStandardAmt(shareamount, feeRecordCurrency, exrateDate);
        			entryrow.set("e_amount", shareamount);
        			entryrow.set("e_taxamount", shareamount);
        			entryrow.set("shareamount", shareamount);
        			entryrow.set("sharetaxamount", shareamount);
    	    		entryrow.set("currency_id", currency.getLong("id"));	// 同上
    	    		entryrow.set("sharecurrency_id", currency.getLong("id"));
        		}
	    		
	    	}
    	}
    }

    /**
     * 保存核销记录
     *
     * @param records
     */
    private static List<Object> saveRecord(DynamicObject[] records) {
        // Ids are read after the save and are collected in the same order as the array.
        SaveServiceHelper.save(records);
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        return ids;
    }
    
    /**
     * Maps the request type to the mode code: flow gives "1", manual gives "2" and manual-auto
     * gives "3". Any other type, or null, gives an empty string.
     */
    private String getIsMode() {
    	IFeeShareReqParam reqParam = executeContext.getReqParam();
    	if (reqParam instanceof FlowFeeShareReqParam) {
    		return "1";
    	} else if (reqParam instanceof ManualAutoFeeShareReqParam) {
    		return "3";
    	} else if (reqParam instanceof ManualFeeShareReqParam) {
    		return "2";
    	}
    	
    	return "";
    }

    /**
     * 按数据库路由调用最终一致服务回写业务单据
     *
     * @param map
     * @param snapIdMap
     * @param writeoffRecordMap
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<String, Set<Long>> snapIdMap, Map<Long, List<DynamicObject>> writeoffRecordMap) {
        // A null or empty map returns before any call or log entry.
        if (MapUtils.isEmpty(map)) {
            return;
        }
        
        // Built once and shared by the param of every route.
        Map<String, List<Object>> recordSerMap = resolveRecordMap(writeoffRecordMap);

        for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
        	FsParam commonParam = new FsParam();
        	
            String dbRout = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRout);
            Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
            commonParam.setParam(value);
            // remove takes each route's snapshot ids out of the caller's map. A route with no
            // entry gets null.
            Set<Long> snapIds = snapIdMap.remove(dbRout);
            commonParam.setSnapShootIds(snapIds);
            commonParam.setRecordMap(recordSerMap);
            commonParam.setWfTypeId(fsType.getId());
            
            long taskLogId = logWriteOffTask(TaskLang.writeBack(dbRout), KDTX_FEESHARE_WRITEBACK_SERVICE, KDTX_FEESHARE_WRITEBACK_SUBSCENE_CODE, commonParam);
            commonParam.setLogId(taskLogId);
            commonParam.setWfExtParams(fsType.getWfExtParams());
            try {
                // Unlike record generation, an empty business info list is passed here.
                ECServiceHelper.execute(KDTX_FEESHARERECORD_SCENE_CODE, KDTX_FEESHARE_WRITEBACK_SUBSCENE_CODE, "mpscmm", "mscommon", dbRout,
                		KDTX_FEESHARE_WRITEBACK_SERVICE, Collections.emptyList(), commonParam, businessInfos.get(0), this.isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }
    
    /**
     * Makes one eventual-consistency call for each plugin the factory returns for this type id and
     * its extra parameters. A null or empty record list makes no calls.
     */
    public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> recordKdtxParams) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        
        List<IKdtxWfPlugin> iKdtxWfPlugins = FsPluginExtFactory.kdtxWfPlugin(this.fsType.getId(), this.fsType.getWfExtParams());
        for (IKdtxWfPlugin plugin : iKdtxWfPlugins) {
            // Only AbstractFeeShareExtPlugin instances get the context and the config, and they
            // get them before getKdtxWfPluginParam runs.
            if (plugin instanceof AbstractFeeShareExtPlugin) {
                AbstractFeeShareExtPlugin extPlugin = (AbstractFeeShareExtPlugin) plugin;
                extPlugin.setExecuteContext(this.executeContext);
                extPlugin.setFstConfig(this.fsType);
            }
            
            FsParam commonParam = new FsParam();
            Map<String, Object> kdtxWfPluginParam = plugin.getKdtxWfPluginParam(recordKdtxParams);

            // The same id list is rebuilt for each plugin.
            List<Object> ids = records.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
            commonParam.setBillNumber(records.get(0).getDataEntityType().getName());
            // The param's value carries the plugin class name.
            commonParam.setValue(plugin.getClass().getName());
            commonParam.setWfTypeId(this.fsType.getId());
            commonParam.setIds(ids);

            long taskLogId = logWriteOffTask(TaskLang.executePlugin(plugin.getClass()), KDTX_FEESHARE_PLUGIN_SERVICE, KDTX_FEESHARE_PLUGIN_SUBSCENE_CODE, commonParam);
            commonParam.setLogId(taskLogId);
            commonParam.setKdtxWfPluginParam(kdtxWfPluginParam);
            commonParam.setWfExtParams(fsType.getWfExtParams());
            try {
                // This overload has no route key, and its business key comes before the param.
                ECServiceHelper.execute(KDTX_FEESHARERECORD_SCENE_CODE, KDTX_FEESHARE_PLUGIN_SUBSCENE_CODE, "mpscmm", "mscommon", KDTX_FEESHARE_PLUGIN_SERVICE,
                        Collections.emptyList(), businessInfos.get(0), commonParam, this.isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致性失败。", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * Keys are built as type id, "#", then the entity name of the list's first record. For
     * example, type 1001 with entity xx_rec gives "1001#xx_rec" mapped to that list's ids. Empty
     * lists are skipped.
     */
    private Map<String, List<Object>> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        Map<String, List<Object>> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            List<Object> idList = recordList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, idList);
        }
        return recordSerMap;
    }

    /**
     * Until this is set, no task entries are logged and every task log id is 0.
     */
    public void setWriteOffLog(FeeShareLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    /**
     * Adds one task entry and returns its id, or returns 0 when no log was set.
     */
    private long logWriteOffTask(String taskName, String taskClass, String branchcode, Object commonParam) {
        if (writeOffLog != null) {
            String reqParam = null;
            // 启用参数才需要保存入参
            if (executeContext.getWfParam().isLogKdtxParam()) {
                // The param is serialised to JSON only when the write-off parameter asks for it;
                // otherwise null is stored.
                reqParam = JSONObject.toJSONString(commonParam);
            }
            return writeOffLog.addTaskEntry(taskName, taskClass, branchcode, businessInfos.get(0), reqParam);
        }
        return 0;
    }
}
