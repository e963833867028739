/*
 * Matches export declaration entries against input invoices and output VAT invoices and turns each
 * matched triple into a write-off record. batchExecute runs execute once per queue group, and
 * buffers its log lines until the whole batch ends. In whole mode, execute writes one record per
 * grouped set of queues. Otherwise, executeFirstSameUnit splits the queues by unit and runs
 * executeMulUnit twice: first over groups whose units match exactly, then over everything left.
 * executeMulUnit takes one export entry at a time and pairs it with single input invoices,
 * optionally only those whose computed exchange cost falls inside the configured bounds.
 * pickDiffUnitWriteOffObjects converts invoice quantities into the export unit and trims all three
 * sides to the smallest available amount. The instance fields carry state between these calls: the
 * bounds loaded once by init, a unit-rate cache cleared by finish, failure flags, and the log
 * buffer.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 出口报关单、进项发票、销项发票三单核销策略
 *
 */
public class CktsThreeBillWriteOffStrategy extends AbstractWriteOffStrategy {

	private static final Log logger = LogFactory.getLog(CktsThreeBillWriteOffStrategy.class);

	/**
	 * Caps how many records one execute call may create; every matching loop stops once its count
	 * reaches this value.
	 */
	private static final int LIMIT_COUNT = 10000000;

	/**
	 * Key under which executeMulUnit and executeFirstSameUnit return the number of records they
	 * created.
	 */
	private static final String COUNT = "count";

	/**
	 * Positions of the export, input-invoice and output-invoice queues in every three-queue list
	 * handled here.
	 */
	private static final int exportIndex = 0;

	private static final int rimIndex = 1;

	private static final int simIndex = 2;

	/**
	 * Full source-column path that the type's field mapping maps onto entry.unit; it is set in
	 * execute before any unit-based matching runs.
	 */
	private String sourceUnitCol = "";

	/**
	 * Last dot-separated segment of sourceUnitCol, used as the property key for the unit id on
	 * export objects, and with ".name" appended for the unit name.
	 */
	private String entrySourceUnitCol = "";

	/**
	 * Set by isInHhcbRange when a computed value falls outside the bounds and reset at the start
	 * of each execute; it selects the failure message when no record is made.
	 */
	private Boolean isOverLimit = Boolean.FALSE;

	private Boolean isMatch = Boolean.FALSE;

	/**
	 * Set by pollExportEntry whenever a poll yields no usable export entry and reset per execute;
	 * when no record is made it takes precedence over isOverLimit.
	 */
	private Boolean isMylajZero = Boolean.FALSE;

	/**
	 * Makes init run only once per strategy instance, so org and the bounds read from the first
	 * group are reused for later groups.
	 */
	private boolean isInit = false;

	private Long org = null;

	/**
	 * Control parameter read per org; only the value "byrelation" turns on the range filter in
	 * pollRimEntry.
	 */
	private String hhcbkz = null;

	/**
	 * Upper and lower bounds for isInHhcbRange; each is parsed from the first value the parameter
	 * query returns.
	 */
	private BigDecimal hhcbsx = BigDecimal.ZERO;

	private BigDecimal hhcbxx = BigDecimal.ZERO;

	/**
	 * Maps invoiceUnit + "_" + export unit id to the conversion rate, including null results so
	 * that failed lookups are not repeated; finish clears it after each non-whole execute.
	 */
	private HashMap<String, BigDecimal> unitRateCache = new HashMap<>();

	// 暂存的日志，批量执行结束后统一输出
	private List<Map<String, String>> logsMaps = new ArrayList<>(16);

	/**
	 * Each entry is a one-key map, so the buffer keeps insertion order while still recording the
	 * log level with each line.
	 */
	private void addLog(String type, String loginfo) {
		HashMap<String, String> logMap = new HashMap<>();
		logMap.put(type, loginfo);
		logsMaps.add(logMap);
	}

	/**
	 * Replays buffered lines at the level named by their key; keys other than info, debug and
	 * error are silently dropped, and the buffer is emptied afterwards.
	 */
	private void printLog() {
		for (Map<String, String> map : logsMaps) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if ("info".equals(key)) {
					logger.info(value);
				} else if ("debug".equals(key)) {
					logger.debug(value);
				} else if ("error".equals(key)) {
					logger.error(value);
				}
			}
		}
		logsMaps.clear();
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		// Two write-off type ids route to this strategy.
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
	}

	/**
	 * 核销对象上要读的字段：报关单的组织、商品编码退税率、美元离岸价、出口单位（各核销类型映射中目标列为entry.unit的源单字段）
	 * 及其名称和对应数量，进项发票的金额、税率、数量、单位，销项发票的单位
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		// Fields always read from export entries: the org id, the refund rate from the HS code,
		// and mylaj.
		Set<String> exportFields = new HashSet<>(Arrays.asList("org.id", "hscode.edrate", "mylaj"));
		for (Long typeId : getWriteOffTypeIds()) {
			DynamicObject typeObj = TaxcWriteOffUtil.loadSingle(typeId, "msmod_writeofftype");
			if (typeObj != null) {
				// For each loaded type, the last segment of the mapped unit column is the property
				// name on the export entry, so the unit id, its name and its quantity column are
				// all requested.
				String[] unitCol = getSourceUnitCol(typeObj).split("\\.");
				exportFields.addAll(Arrays.asList(unitCol[unitCol.length - 1], unitCol[unitCol.length - 1] + ".name",
						TaxcWriteOffUtil.getSourceNumCol(unitCol[unitCol.length - 1])));
			}
		}
		// Both input-invoice bill types need the same four fields; output invoices need only their
		// unit.
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		fieldMap.put("tdm_export_declaration", exportFields);
		for (String rimBill : Arrays.asList("rim_inv_special", "rim_inv_electric")) {
			fieldMap.put(rimBill, new HashSet<>(Arrays.asList("detail_amount", "tax_rate", "num", "unit")));
		}
		fieldMap.put("sim_vatinvoice", new HashSet<>(Arrays.asList("unit")));
		return fieldMap;
	}

	@Override
	public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
		// A null list returns at once, so nothing is logged or printed.
		if (queueGroups == null) {
			return;
		}
		addLog("info", String.format("logflag:batchExecute，size:{%s}", queueGroups.size()));
		Throwable ex = null;
		for (WriteOffQueueGroup queue : queueGroups) {
			List<IWriteOffQueue> candidateQueues = queue.getCandidateQueues();
			StringBuilder stringBuilder = new StringBuilder();
			// On success, continue moves on to the next group and skips the break below.
			try {
				buildLogDatas(candidateQueues, stringBuilder);
				execute(schemeContextConfig, candidateQueues);
				continue;
			} catch (Exception e) {
				logger.error("logflag: batchExecute",e);
				stringBuilder.insert(0, ",error detail data id：");
				stringBuilder.insert(0, e.getMessage());
				// With several groups, a failing group is logged and skipped so the rest still
				// run; with a single group the exception is kept and the loop ends.
				if (queueGroups.size() != 1) {
					// 多个分组时跳过出错的分组
					continue;
				}
				ex = e;
			}
			// Reached only when the single group failed.
			break;
		}

		// Buffered logs are printed before any rethrow, so the log lines of a failed run are not
		// lost.
		printLog();
		if (ex != null) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * For each non-null queue, appends "{billType#[ids]}," to the builder and buffers a size line,
	 * plus an id list when debug is enabled.
	 */
	private void buildLogDatas(List<IWriteOffQueue> candidateQueues, StringBuilder stringBuilder) {
		for (int i = 0; i < candidateQueues.size(); i++) {
			if (candidateQueues.get(i) != null) {
				List<String> collect = candidateQueues.get(i).peekAll().stream().map(item -> item.getPkValue().toString()).collect(Collectors.toList());
				String billType = getBillType(candidateQueues.get(i));
				stringBuilder.append("{").append(billType).append("#")
						.append(JSONObject.toJSONString(collect)).append("},");
				if (logger.isDebugEnabled()) {
					addLog("debug", "logflag:he xiao queue data:" + JSONObject.toJSONString(collect));
				}
				addLog("info", String.format("logflag:{%s}data queue max size is {%s}", billType, candidateQueues.get(i).size()));
			}
		}
	}

	@Override
	public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		// An empty group produces neither records nor an error.
		if (candidateQueues == null || candidateQueues.size() == 0) {
			return;
		}
		addLog("info", "logflag:start single group execute!");
		// The failure flags are reset per group because the strategy instance is reused across
		// groups by batchExecute.
		isOverLimit = Boolean.FALSE;
		isMylajZero = Boolean.FALSE;
		// The first export entry supplies the org used by init.
		init(candidateQueues.get(exportIndex));

		/*
		 * 整单时，按分组直接生成核销记录，不比较单位，不需要计算
		 * 非整单模式，则按比例核销，需要处理核销单位问题
		 */
		long startTime = System.currentTimeMillis();

		// Any empty queue means a three-way match is impossible, so the group fails with an error
		// instead of producing nothing.
		if (isCompleted(candidateQueues)) {
			throw new KDBizException(ResManager.loadKDString("没有可以核销的数据。", "CktsThreeBillWriteOffStrategy_1",
					"mpscmm-mscommon-writeoff"));
		}

		// Whole mode writes records per group without unit conversion or quantity splitting.
		boolean isWhole = isWhole(schemeContextConfig, candidateQueues);
		if (isWhole) {
			// Every export entry must have a positive mylaj before whole-mode records are written.
			validExport(candidateQueues.get(exportIndex));
			// Each list returned by wfRecordGroup becomes exactly one record, with its type taken
			// from WF_MODEL_MAP for the scheme's mode.
			List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, candidateQueues);
			WriteOffTypeContext snapShootHolder = getSnapShootHolder();
			for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
				WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueueList, null, schemeContextConfig);
				recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
				snapShootHolder.addRecordBill(recordBill);
			}
			// Whole mode returns here, so it neither checks the count nor clears the rate cache.
			return;
		}

		// For example, a source column "x.y" gives sourceUnitCol "x.y" and entrySourceUnitCol "y".
		sourceUnitCol = getSourceUnitCol(getTypeConfig().getObj());
		String[] split = sourceUnitCol.split("\\.");

		entrySourceUnitCol = split[split.length - 1];
		Map<String, Object> result = executeFirstSameUnit(schemeContextConfig, candidateQueues, isWhole);

		long endTime = System.currentTimeMillis();
		addLog("info", String.format("logflag:end single group execute,cost:{%s}ms", (endTime - startTime)));

		// finish runs before the count check, so the cache is cleared even when an exception
		// follows.
		int count = (int) result.getOrDefault(COUNT, 0);
		finish();

		// The message is chosen in order: mylaj zero, then exchange cost out of bounds, and
		// otherwise no usable unit conversion.
		if (count == 0) {
			addLog("error", "logflag:write off fail，no suitable unit or huanhuichenben calculate over limit or meiyuan out price is 0");
			if (isMylajZero) {
				throw new KDBizException(ResManager.loadKDString("核销失败，美元离岸价不能为0，请先计算出口报关单的美元离岸价。",
						"CktsThreeBillWriteOffStrategy_2", "mpscmm-mscommon-writeoff"));
			}
			if (isOverLimit) {
				throw new KDBizException(ResManager.loadKDString("核销失败，换汇成本计算超出限制。",
						"CktsThreeBillWriteOffStrategy_3", "mpscmm-mscommon-writeoff"));
			}
			throw new KDBizException(ResManager.loadKDString("核销失败，没有合适的单位换算关系。",
					"CktsThreeBillWriteOffStrategy_4", "mpscmm-mscommon-writeoff"));
		}
	}

	private void finish() {
		unitRateCache.clear();
	}

	private void init(IWriteOffQueue exportQueue) {
		// Later calls keep the org and bounds set by the first call.
		if (isInit) {
			return;
		}

		// Org comes from the first export entry in the queue.
		WriteOffObjectBase export = exportQueue.peek();
		org = (Long) export.getValue("org.id");
		// 换汇成本控制参数
		hhcbkz = CktsThreeBillWriteOffCheckPlugin.getZeroDeclareParameter("tcetr", "hhcbkz", org);
		// 设置上下限
		Date billdate = new Date();
		// Both bounds are queried as of the current date.
		List<String> hhcbsx = CktsThreeBillWriteOffCheckPlugin.queryAssistParams("hhcbsx", ResManager.loadKDString("换汇成本上限", "CktsThreeBillWriteOffCheckPlugin_0", "mpscmm-mscommon-writeoff"), billdate);
		List<String> hhcbxx = CktsThreeBillWriteOffCheckPlugin.queryAssistParams("hhcbxx", ResManager.loadKDString("换汇成本下限", "CktsThreeBillWriteOffCheckPlugin_1", "mpscmm-mscommon-writeoff"), billdate);
		// A missing upper or lower bound stops the write-off, since isInHhcbRange could not be
		// evaluated.
		if (hhcbsx.size() <= 0 || hhcbxx.size() <= 0) {
			throw new KDBizException(ResManager.loadKDString("无法读取到换汇成本上下限参数。", "CktsThreeBillWriteOffCheckPlugin_4", "mpscmm-mscommon-writeoff"));
		}

		// The first returned value is parsed as a decimal; a non-numeric value makes the
		// BigDecimal constructor throw NumberFormatException.
		this.hhcbsx = new BigDecimal(hhcbsx.get(0));
		this.hhcbxx = new BigDecimal(hhcbxx.get(0));
		// The cache is recreated, sized to the export queue, only on the first call.
		unitRateCache = new HashMap<>(exportQueue.size());
		isInit = true;
	}

	private boolean isHhcbkz() {
		return "byrelation".equals(hhcbkz);
	}


	/**
	 * 判断出口单与发票计算出的换汇成本是否在上下限范围内
	 */
	private boolean isInHhcbRange(WriteOffObjectBase export, WriteOffObjectBase inputInvoice) {
		// Unit name and id come from the export entry's mapped unit column; the invoice unit is a
		// plain string.
		String expUnitName = (String) export.getValue(entrySourceUnitCol + ".name");
		Long expUnitId = (Long) export.getValue(entrySourceUnitCol);
		String invoiceUnit = (String) inputInvoice.getValue("unit");

		// 出口单和发票的单位无法换算时，返回false
		BigDecimal TR = getUnitRate(expUnitName, expUnitId, invoiceUnit);
		// Units that cannot be converted reject the invoice without setting isOverLimit.
		if (TR == null) {
			return false;
		}
		// The refund rate is divided by 100, with null read as zero; for example, 9 becomes 0.09.
		BigDecimal refundRates = export.getValue("hscode.edrate") == null ? BigDecimal.ZERO : ((BigDecimal) export.getValue("hscode.edrate")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
		BigDecimal EM = (BigDecimal) export.getValue("mylaj");
		// 这里获取的是出口单的税务核算数量
		String sourceNumCol = TaxcWriteOffUtil.getSourceNumCol(sourceUnitCol);
		// SE is the export quantity held in the column derived from sourceUnitCol.
		BigDecimal SE = (BigDecimal) export.getValue(sourceNumCol);
		BigDecimal M1 = (BigDecimal) inputInvoice.getValue("detail_amount");
		BigDecimal taxRate = (BigDecimal) inputInvoice.getValue("tax_rate");
		BigDecimal S1 = (BigDecimal) inputInvoice.getValue("num");

		// The factor stays 1 unless the invoice tax rate exceeds the refund rate; for example, a
		// tax rate of 0.13 against 0.09 gives 1 + 0.13 - 0.09 = 1.04.
		BigDecimal two = BigDecimal.ONE;
		if (taxRate.compareTo(refundRates) > 0) {
			two = BigDecimal.ONE.add(taxRate).subtract(refundRates);
		}

		// hhcb = M1*SE*factor / (EM*S1*TR), rounded half-up to 2 places; for example, M1=1000,
		// SE=10, factor 1.04, EM=200, S1=10 and TR=1 give 10400/2000 = 5.20. A zero divisor makes
		// divide throw ArithmeticException.
		BigDecimal hhcb = M1.multiply(SE).multiply(two).divide(EM.multiply(S1).multiply(TR), 2, BigDecimal.ROUND_HALF_UP);
		// Both bounds are inclusive: the invoice passes only if hhcbxx <= hhcb <= hhcbsx.
		if (!(hhcbsx.compareTo(hhcb) >= 0 && hhcbxx.compareTo(hhcb) <= 0)) {
			isOverLimit = Boolean.TRUE;
			return false;
		}

		return true;
	}

	private BigDecimal getUnitRate(String expUnitName, Long expUnitId, String invoiceUnit) {
		// The export unit name is passed on to the lookup but is not part of the cache key.
		String key = invoiceUnit + "_" + expUnitId;
		if (unitRateCache.containsKey(key)) {
			return unitRateCache.get(key);
		} else {
			BigDecimal unitRateFromCache = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnit, expUnitName, expUnitId);
			unitRateCache.put(key, unitRateFromCache);
			return unitRateFromCache;
		}
	}


	/**
	 * 美元离岸价只能大于0
	 */
	private void validExport(IWriteOffQueue writeOffQueue) {
		List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
		for (WriteOffObjectBase export : writeOffObjectBases) {
			// Any export entry with mylaj zero or below aborts the whole group.
			BigDecimal mylaj = (BigDecimal) export.getValue("mylaj");
			if (mylaj.compareTo(BigDecimal.ZERO) <= 0) {
				throw new KDBizException(ResManager.loadKDString("美元离岸价大于0才能核销，存在不符合条件的数据，请重新选择。",
						"CktsThreeBillWriteOffStrategy_6", "mpscmm-mscommon-writeoff"));
			}
		}

	}

	/**
	 * 先核销相同单位的数据，再核销剩余的不同单位数据
	 */
	private Map<String, Object> executeFirstSameUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues,
													 boolean isWhole) {
		long startTime = System.currentTimeMillis();
		addLog("info", "logflag:Start executeFirstSameUnit method");
		int count = 0;
		Map<String, Object> result = new HashMap<>();

		// Sorts only when the scheme is whole but execute found no whole entries in the queues.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			if (schemeContextConfig.isWhole()) {
				writeOffQueue.sortByWhole();
			}
		}

		/**
		 * 按单位维度对三个队列的数据分组
		 */
		HashMap<Long, String> exportUnitIdMap = new HashMap<>();
		// Splitting drains every candidate queue into per-unit maps; from here on, the data lives
		// only in splitData.
		List<Map<String, IWriteOffQueue>> splitData = splitDataByUnit(candidateQueues, exportUnitIdMap);
		Map<String, IWriteOffQueue> queueMapEx = splitData.get(exportIndex);
		// Collects export entries whose unit name has no exact counterpart in both invoice maps,
		// together with all leftovers, for the second pass.
		List<IWriteOffQueue> multiUnitQueues = new ArrayList<>(4);   // 存放不相同单位的数据
		multiUnitQueues.add(new WriteOffObjectQueue());
		multiUnitQueues.add(new WriteOffObjectQueue());
		multiUnitQueues.add(new WriteOffObjectQueue());

		// 只保留单位id在发票中能相互换算的数据，但是不一定是同一单位
		HashSet<String> invoiceUnitNameSet = new HashSet<>();
		invoiceUnitNameSet.addAll(splitData.get(rimIndex).keySet());
		invoiceUnitNameSet.addAll(splitData.get(simIndex).keySet());
		// An export unit is kept if any invoice unit converts to it; entries of units that convert
		// to none are removed and appear in neither pass.
		for (Map.Entry<Long, String> entry : exportUnitIdMap.entrySet()) {
			Long unitId = entry.getKey();
			String unitName = entry.getValue();
			boolean canConvert = false;
			for (String invoiceUnitName : invoiceUnitNameSet) {
				BigDecimal unitRateFromCache = getUnitRate(unitName, unitId, invoiceUnitName);
				if (unitRateFromCache != null) {
					canConvert = true;
				}
			}

			if (!canConvert) {
				queueMapEx.remove(unitName);
			}
		}

		// Export units missing an exact name match in either invoice map move wholesale to the
		// mixed queue, leaving only units present in all three maps.
		Iterator<Map.Entry<String, IWriteOffQueue>> iterator = queueMapEx.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, IWriteOffQueue> next = iterator.next();
			String key = next.getKey();
			if (splitData.get(rimIndex).containsKey(key) && splitData.get(simIndex).containsKey(key)) {
				continue;
			}

			multiUnitQueues.get(exportIndex).addAll(next.getValue().peekAll());
			iterator.remove();
		}


		addLog("info", "logflag:same unit writeoff start");
		long sameUnitStartTime = System.currentTimeMillis();
		Map<String, IWriteOffQueue> exportMap = splitData.get(exportIndex);
		Map<String, IWriteOffQueue> rimMap = splitData.get(rimIndex);
		Map<String, IWriteOffQueue> simMap = splitData.get(simIndex);
		// Same-unit pass: each unit's three queues are matched on their own, and the limit is
		// checked between units.
		for (Map.Entry<String, IWriteOffQueue> entry : exportMap.entrySet()) {
			if (count >= LIMIT_COUNT) {
				break;
			}

			String sameUnit = entry.getKey();
			IWriteOffQueue exportQueue = entry.getValue();
			IWriteOffQueue rimQueue = rimMap.get(sameUnit);
			IWriteOffQueue simQueue = simMap.get(sameUnit);

			// A unit missing on any side is skipped; its entries are still gathered for the mixed
			// pass below.
			if (exportQueue == null || exportQueue.isEmpty() || rimQueue == null || rimQueue.isEmpty() || simQueue == null || simQueue.isEmpty()) {
				continue;
			}

			List<IWriteOffQueue> queueList = new ArrayList<>();
			queueList.add(exportQueue);
			queueList.add(rimQueue);
			queueList.add(simQueue);
			// With mergeData set, executeMulUnit puts its unmatched leftovers back into these
			// per-unit queues so that the mixed pass can pick them up.
			result = executeMulUnit(schemeContextConfig, queueList, isWhole, true, true);
			count += (int) result.getOrDefault(COUNT, 0);
		}
		long sameUnitEndTime = System.currentTimeMillis();
		addLog("info", String.format("logflag:same unit writeoff end,cost:{%s}ms", (sameUnitEndTime - sameUnitStartTime)));

		addLog("info", "logflag:Not same unit writeoff start");
		long notSameUnitStartTime = System.currentTimeMillis();
		// Mixed pass: every non-empty leftover queue from all three maps is pooled by side and
		// matched with conversion; leftovers are not restored afterwards.
		if (count < LIMIT_COUNT) {
			for (int i = 0; i < splitData.size(); i++) {
				Map<String, IWriteOffQueue> queueMap = splitData.get(i);
				for (IWriteOffQueue queue : queueMap.values()) {
					if (queue.isEmpty()) {
						continue;
					}
					multiUnitQueues.get(i).addAll(queue.peekAll());
				}
			}

			result = executeMulUnit(schemeContextConfig, multiUnitQueues, isWhole, false, false);
			count += (int) result.getOrDefault(COUNT, 0);
			// COUNT is replaced here by the total of both passes.
			result.put(COUNT, count);
		}

		long notSameUnitEndTime = System.currentTimeMillis();
		addLog("info", String.format("logflag:Not same unit writeoff end,cost:{%s}ms", (notSameUnitEndTime - notSameUnitStartTime)));
		addLog("info", String.format("logflag:End executeFirstSameUnit method,cost:{%s}ms", (notSameUnitEndTime - startTime)));
		return result;
	}

	/**
	 * 逐条出口报关单明细匹配进项发票和销项发票并生成核销记录
	 */
	private Map<String, Object> executeMulUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues,
											   boolean isWhole, boolean sameUnit, boolean mergeData) {
		long startTime = System.currentTimeMillis();
		addLog("debug", "logflag:Start executeMulUnit method");
		Map<String, Object> result = new HashMap<>(4);
		int count = 0;
		// Returns a count of 0 without error when any side is empty.
		if (isCompleted(candidateQueues)) {
			result.put(COUNT, count);
			return result;
		}

		/**
		 * 发票单位和id
		 */
		IDataEntityProperty simUnitProp = null;
		IDataEntityProperty simIdProp = null;
		IDataEntityProperty rimUnitProp = null;
		IDataEntityProperty rimIdProp = null;

		// Property handles for invoice unit and id are read from the first object's entity type,
		// then used with getValueFast inside the matching loops.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			String billType = getBillType(writeOffQueue);
			if (StringUtils.isNotEmpty(billType)) {
				if ("sim_vatinvoice".equals(billType)) {
					simUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
					simIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
				} else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
					rimUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
					rimIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
				}
			}

			if (writeOffQueue != null) {
				if (logger.isDebugEnabled()) {
					List<Object> collect = writeOffQueue.peekAll().stream().map(item -> item.getPkValue()).collect(Collectors.toList());
					addLog("debug", "logflag:executeMulUnit method,writeoff queue data:" + JSONObject.toJSONString(collect));
				}
				addLog("info", String.format("logflag:executeMulUnit method, data,{%s} writeoff queue length is{%s}", billType + " ", writeOffQueue.size()));
			}
		}

		// Fails only when no invoice property was found at all.
		if (simIdProp == null && simUnitProp == null && rimIdProp == null && rimUnitProp == null) {
			throw new KDBizException(ResManager.loadKDString("核销失败，不存在发票的id和单位列。", "CktsThreeBillWriteOffStrategy_5",
					"mpscmm-mscommon-writeoff"));
		}

		WriteOffTypeConfig typeConfig = getTypeConfig();
		WriteOffTypeContext snapShootHolder = getSnapShootHolder();
		IWriteOffQueue exportQueue = candidateQueues.get(exportIndex);
		IWriteOffQueue rimQueue = candidateQueues.get(rimIndex);
		IWriteOffQueue simQueue = candidateQueues.get(simIndex);
		// Working set: a fresh export queue holding one entry, a fresh input-invoice queue holding
		// one entry, and the real output-invoice queue, which is consumed directly.
		List<IWriteOffQueue> queueList = new ArrayList<>();
		queueList.add(new WriteOffObjectQueue());
		queueList.add(new WriteOffObjectQueue());
		queueList.add(simQueue);
		// Holding areas: exportNoMatchQueue and rimNoMatchQueue keep unmatched remainders, and
		// simPool keeps output-invoice parts returned after a failed check.
		WriteOffObjectQueue exportNoMatchQueue = new WriteOffObjectQueue();
		WriteOffObjectQueue rimNoMatchQueue = new WriteOffObjectQueue();
		IWriteOffQueue simPool = new WriteOffObjectQueue();
		int i = 0;
		// Outer loop: each export entry with mylaj and remaining quantity above zero is matched in
		// turn.
		while (!exportQueue.isEmpty() && count < LIMIT_COUNT) {
			WriteOffObjectBase export = pollExportEntry(exportQueue);
			// A null means the rest of the queue held only unusable entries, which pollExportEntry
			// has dropped, so the loop then ends.
			if (export == null) {
				continue;
			}

			/*
			 * 余量大于0，一次只放入队列一条进行核销
			 */
			queueList.get(exportIndex).add(export);
			// Middle loop: input invoices are tried one at a time while the current export entry
			// still has quantity.
			while (!queueList.get(exportIndex).isEmpty() && !rimQueue.isEmpty() && count < LIMIT_COUNT) {
				WriteOffObjectBase pollRimEntry = pollRimEntry(rimQueue, queueList, rimNoMatchQueue);
				// With range filtering on, a null means no remaining input invoice fits the bounds
				// and rimQueue is now empty.
				if (pollRimEntry == null) {
					continue;
				}
				queueList.get(rimIndex).add(pollRimEntry);
				// Output-invoice parts set aside after a failed check become available again for
				// the next input invoice.
				queueList.get(simIndex).addAll(simPool.peekAll());
				simPool.peekAll().clear();

				// Inner loop: keeps creating records from the same export/input pair until one
				// side of the working set runs out.
				while (!isCompleted(queueList) && count < LIMIT_COUNT) {
					i++;
					/*
					 * 从当前出口单明细、进项发票和销项发票中选出本次可核销的数据
					 */
					List<IWriteOffQueue> writeOffQueues = pickDiffUnitWriteOffObjects(schemeContextConfig, queueList, isWhole,
							exportNoMatchQueue, rimNoMatchQueue, rimUnitProp, rimIdProp, simUnitProp, simIdProp);
					// 防止进入死循环
					Optional<IWriteOffQueue> first = writeOffQueues.stream().filter(IWriteOffQueue::isEmpty).findFirst();
					// An empty pick means nothing more can be matched for this pair; breaking
					// stops the loop from spinning without progress.
					if (first.isPresent()) {
						break;
					}
					isMatch = Boolean.TRUE;
					// The copies keep the picked parts so that they can be requeued if the plugin
					// check rejects the record.
					List<IWriteOffQueue> copyQueues = copyQueues(writeOffQueues);
					WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueues, null, schemeContextConfig);

					boolean checkWithoutException = WfPluginExtFactory.checkWithoutException(getExecuteContext().getPluginFactory(), recordBill.getRecordBill(), typeConfig);
					// Only records that pass the plugin check are added and counted.
					if (checkWithoutException) {
						recordBill.getRecordBill().set("type",TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
						snapShootHolder.addRecordBill(recordBill);
						count++;
					} else {
						// 表单校验不通过，需要重新排队
						addLog("debug", "logflag:WfPluginExtFactory.check,false");
						// On rejection, the picked export and input parts return to the working
						// set and the output parts go to simPool.
						Object rimPkValue = copyQueues.get(rimIndex).peek().getPkValue();
						queueList.get(exportIndex).addAll(copyQueues.get(exportIndex).peekAll());
						queueList.get(rimIndex).addAll(copyQueues.get(rimIndex).peekAll());
						simPool.addAll(copyQueues.get(simIndex).peekAll());
						// 复制有可能变成两条一样的，所以进行合并
						mergeData(queueList.get(rimIndex));

						Predicate<WriteOffObjectBase> condition = item -> rimPkValue.equals(item.getPkValue());
						IWriteOffQueue polls = pollCondition(queueList.get(rimIndex), condition);
						rimNoMatchQueue.addAll(polls.peekAll());
					}
				}
				// Whatever is left of the input invoice waits in rimNoMatchQueue until the current
				// export entry is done.
				rimNoMatchQueue.addAll(queueList.get(rimIndex).peekAll());
				queueList.get(rimIndex).peekAll().clear();
			}

			/**
			 * rimNoMatchQueue是没匹配到，但是有余量，要放回到内贸开票队列
			 * rimQueue是剩余的没被遍历到的
			 */
			rimQueue.addAll(rimNoMatchQueue.peekAll());
			rimNoMatchQueue.peekAll().clear();

			/**
			 * 当前出口单明细没匹配完的部分放回到exportNoMatchQueue
			 */
			exportNoMatchQueue.addAll(queueList.get(exportIndex).peekAll());
			queueList.get(exportIndex).peekAll().clear();
		}

		// Restores all unmatched parts to the caller's queues and merges split copies; when false,
		// these remainders are not restored.
		if (mergeData) {
			exportQueue.addAll(queueList.get(exportIndex).peekAll());
			rimQueue.addAll(queueList.get(rimIndex).peekAll());

			// 把所有没有被匹配到的数据放回到队列
			exportQueue.addAll(exportNoMatchQueue.peekAll());
			rimQueue.addAll(rimNoMatchQueue.peekAll());
			simQueue.addAll(simPool.peekAll());
			// 复制有可能变成两条一样的，所以进行合并
			candidateQueues.forEach(item -> mergeData(item));
		}

		result.put(COUNT, count);
		long endTime = System.currentTimeMillis();
		addLog("info", String.format("logflag:End executeMulUnit method,cost:{%s}ms,loop：{%s}times", (endTime - startTime), i));
		return result;
	}

	private WriteOffObjectBase pollRimEntry(IWriteOffQueue rimQueue, List<IWriteOffQueue> queueList, WriteOffObjectQueue rimNoMatchQueue) {
		// With the control set to "byrelation", input invoices outside the bounds for the current
		// export entry are moved to rimNoMatchQueue until one fits.
		if (isHhcbkz()) {
			while (!rimQueue.isEmpty()) {
				WriteOffObjectBase input = rimQueue.poll();
				if (isInHhcbRange(queueList.get(exportIndex).peek(), input)) {
					return input;
				} else {
					rimNoMatchQueue.add(input);
				}
			}
			return null;
		}
		// Without range control, the next input invoice is taken as is.
		return rimQueue.poll();
	}

	/**
	 * 根据条件出队列
	 */
	private IWriteOffQueue pollCondition(IWriteOffQueue candidateQueue, Predicate<WriteOffObjectBase> condition) {
		// Drains the queue, returns the matches, and puts the others back in their original order.
		WriteOffObjectQueue queue = new WriteOffObjectQueue();
		List<WriteOffObjectBase> queueList = new ArrayList<>(32);

		while (!candidateQueue.isEmpty()) {
			WriteOffObjectBase poll = candidateQueue.poll();
			if (condition.test(poll)) {
				queue.add(poll);
			} else {
				queueList.add(poll);
			}
		}

		candidateQueue.addAll(queueList);
		return queue;
	}

	private void mergeData(IWriteOffQueue candidateQueue) {
		List<WriteOffObjectBase> queueList = new ArrayList<>(32);
		// Groups parts of the same row by write-off bill pk and pk value.
		Map<String, List<WriteOffObjectBase>> map = candidateQueue.peekAll().stream().filter(item -> item != null)
				.collect(Collectors.groupingBy(item -> String.format("%s_%s", item.getWfBillPk(), item.getPkValue())));

		for (Map.Entry<String, List<WriteOffObjectBase>> entry : map.entrySet()) {
			List<WriteOffObjectBase> values = entry.getValue();
			// The first part carries the summed quantity; for example, parts of 3 and 5 become one
			// part of 8. Nulls are dropped, and the result follows the map's iteration order.
			WriteOffObjectBase writeOffObjectBase = values.get(0);
			BigDecimal reduce = values.stream().map(item -> item.getWriteOffNumber()).reduce(BigDecimal.ZERO, BigDecimal::add);
			writeOffObjectBase.setWriteOffNumber(reduce);
			queueList.add(writeOffObjectBase);
		}

		candidateQueue.peekAll().clear();
		candidateQueue.addAll(queueList);
	}

	/**
	 * Builds a new queue per input, filled from that queue's peekAll list, so the originals can be
	 * refilled from the copies.
	 */
	private List<IWriteOffQueue> copyQueues(List<IWriteOffQueue> writeOffQueues) {
		List<IWriteOffQueue> copyQueues = new ArrayList<>(4);
		for (IWriteOffQueue writeOffQueue : writeOffQueues) {
			WriteOffObjectQueue copyQueue = new WriteOffObjectQueue();
			copyQueue.addAll(writeOffQueue.peekAll());
			copyQueues.add(copyQueue);
		}
		return copyQueues;
	}

	/**
	 * Returns true if any side's map has no non-empty queue.
	 */
	private boolean isCompletedData(List<Map<String, IWriteOffQueue>> splitData) {
		for (Map<String, IWriteOffQueue> splitDatum : splitData) {
			boolean isCompleted = true;
			for (Map.Entry<String, IWriteOffQueue> entry : splitDatum.entrySet()) {
				IWriteOffQueue candidateQueue = entry.getValue();
				if (!candidateQueue.isEmpty()) {
					isCompleted = false;
				}
			}
			if (isCompleted) {
				if (logger.isDebugEnabled()) {
					addLog("debug", "logflag:not can compatible");
				}
				return true;
			}
		}

		if (logger.isDebugEnabled()) {
			addLog("debug", "logflag:can compatible");
		}
		return false;
	}

	/**
	 * Drains each candidate queue and groups its entries by unit name into a LinkedHashMap,
	 * keeping first-seen order of units.
	 */
	private List<Map<String, IWriteOffQueue>> splitDataByUnit(List<IWriteOffQueue> candidateQueues, HashMap<Long, String> exportUnitIdMap) {
		long startTime = System.currentTimeMillis();
		addLog("info", "logflag: splitDataByUnit start");
		List<Map<String, IWriteOffQueue>> splitData = new ArrayList<>(4);
		Map<Integer, Map<String, IWriteOffQueue>> seqMap = new HashMap<>(4);
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			LinkedHashMap<String, IWriteOffQueue> map = new LinkedHashMap<>();
			int index = 0;
			while (!candidateQueue.isEmpty()) {
				WriteOffObjectBase poll = candidateQueue.poll();
				String billType = getBillType(poll);
				String unitName = null;
				// Export entries are keyed by the name of their mapped unit column, and
				// exportUnitIdMap records the first name seen for each unit id.
				if ("tdm_export_declaration".equals(billType)) {
					index = exportIndex;
					unitName = (String) poll.getValue(entrySourceUnitCol + ".name");
					Long id = (Long) poll.getValue(entrySourceUnitCol);
					exportUnitIdMap.putIfAbsent(id, unitName);
				} else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
					index = rimIndex;
					unitName = (String) poll.getValue("unit");
				} else if ("sim_vatinvoice".equals(billType)) {
					index = simIndex;
					unitName = (String) poll.getValue("unit");
				}

				// Entries whose unit name is null are dropped.
				if (unitName != null) {
					IWriteOffQueue unitQueue = map.getOrDefault(unitName, new WriteOffObjectQueue());
					unitQueue.add(poll);
					map.put(unitName, unitQueue);
				}
			}
			// The map is stored under the index set by the bill type of the last polled entry.
			seqMap.put(index, map);
		}

		// Always returns three maps in export, input, output order, with empty maps for any side
		// not found.
		for (int i = 0; i < 3; i++) {
			splitData.add(seqMap.getOrDefault(i, new HashMap<>()));
		}

		addLog("info", String.format("logflag:splitDataByUnit end,cost:{%s}ms", (System.currentTimeMillis() - startTime)));
		return splitData;
	}

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		// A match needs all three sides, so a single empty queue completes the set.
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			if (candidateQueue.isEmpty()) {
				if (logger.isDebugEnabled()) {
					addLog("debug", "logflag:not can compatible");
				}
				return true;
			}
		}

		if (logger.isDebugEnabled()) {
			addLog("debug", "logflag:can compatible");
		}
		return false;
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		return null;
	}

	/**
	 * 从队列中取出换算后合计为needWriteOffNumber的数据，超出部分拆分后放回队列
	 *
	 * @param rateMap 单据类型+id对应的单位换算率
	 */
	private IWriteOffQueue pollQueue(IWriteOffQueue candidateQueue, boolean isWhole, BigDecimal needWriteOffNumber,
									 Map<String, BigDecimal> rateMap, IDataEntityProperty rimIdProp, IDataEntityProperty simIdProp) {
		// Export entries are split by the queue itself; invoice entries are taken until their
		// quantities, converted through rateMap, add up to needWriteOffNumber.
		String billType = getBillType(candidateQueue);

		IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
		if (StringUtils.isNotEmpty(billType)) {
			if ("tdm_export_declaration".equals(billType)) {
				writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
			} else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) || "sim_vatinvoice".equals(billType)) {
				BigDecimal queueWfNumber = BigDecimal.ZERO;
				IDataEntityProperty idProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimIdProp : simIdProp;
				// Stops as soon as the converted sum reaches the need or the queue is empty.
				while (queueWfNumber.compareTo(needWriteOffNumber) < 0 && !candidateQueue.isEmpty()) {
					WriteOffObjectBase poll = candidateQueue.poll();
					Long id = (Long) idProp.getValueFast(poll.getWriteOffObject());
					// The rate key is bill type followed by id, exactly as stored by
					// pickDiffUnitWriteOffObjects.
					BigDecimal rate = rateMap.get(billType + id);

					BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(poll);
					BigDecimal canWONumber = originalNumber.multiply(rate);

					BigDecimal temp = queueWfNumber.add(canWONumber);
					// The entry that would overshoot is split. For example, with a need of 10, a
					// running sum of 6, and an entry of 5 at rate 2 (converted 10): lastNeed is 4,
					// plan is 4/2 = 2 (10 decimal places), and 3 stays on the original entry.
					if (temp.compareTo(needWriteOffNumber) > 0) {
						BigDecimal lastNeed = needWriteOffNumber.subtract(queueWfNumber);
						BigDecimal planWriteOffNumber = lastNeed.divide(rate, 10, BigDecimal.ROUND_HALF_UP);
						BigDecimal returnWriteOffNumber = originalNumber.subtract(planWriteOffNumber);

						WriteOffObjectBase planWriteOffObject = poll.clone();
						WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
						writeOffQueue.add(planWriteOffObject);
						/**
						 * 将差额部分创建新数据放入计划核销队列，同一发票的差额再次回到队列，不重新创建
						 */
						WriteOffObjectManager.setLogicWriteOffNumberNotAss(poll, returnWriteOffNumber, planWriteOffObject.getWriteOffValues());
						// The original object, reduced to the remainder, goes back to the end of
						// the candidate queue instead of being recreated.
						candidateQueue.add(poll);
						return writeOffQueue;
					} else {
						queueWfNumber = temp;
						// Fully used entries are flagged complete and taken whole.
						poll.setWfComplete(true);
						writeOffQueue.add(poll);
					}
				}
			}
		}
		return writeOffQueue;
	}

	/**
	 * 按出口单单位换算发票数量，选出三个队列中本次可核销的数据
	 */
	public List<IWriteOffQueue> pickDiffUnitWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues,
															boolean isWhole, WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue,
															IDataEntityProperty rimUnitProp, IDataEntityProperty rimIdProp,
															IDataEntityProperty simUnitProp, IDataEntityProperty simIdProp) {
		long startTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			addLog("debug", "logflag:pickWriteOffObjects start");
		}
		List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
		// 单个集合内的可核销总数
		BigDecimal needWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		// 当前出口单的余量
		BigDecimal exportWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		BigDecimal rimWriteOffNumber = BigDecimal.ZERO;
		// 销项发票的剩余可核销量
		BigDecimal simWriteOffNumber = BigDecimal.ZERO;

		// 单据类型+id，对应单位换算率
		Map<String, BigDecimal> rateMap = new HashMap<>();
		Long targetUnitId = null;
		String targetUnitName = null;
		// billtype对应数据
		Map<String, IWriteOffQueue> queuesMap = new HashMap<>();

		// Maps bill type to its working queue so that reInQueue can return leftovers to the right
		// place.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			String billType = getBillType(writeOffQueue);
			if (StringUtils.isNotEmpty(billType)) {
				queuesMap.put(billType, writeOffQueue);
			}
		}

		// The export queue must come before the invoice queues, because the target unit is set
		// when the export entry is polled; if it is not set yet, invoice sums stay zero.
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			String billType = getBillType(candidateQueue);
			IWriteOffQueue curCanWfQueue = new WriteOffObjectQueue();  //当前可核销单
			if (StringUtils.isNotEmpty(billType) && "tdm_export_declaration".equals(billType)) {
				WriteOffObjectBase poll = pollExportEntry(candidateQueue);
				if (poll != null) {
					curCanWfQueue.add(poll);
					targetUnitId = (Long) poll.getValue(entrySourceUnitCol);
					targetUnitName = (String) poll.getValue(entrySourceUnitCol + ".name");
					// The export quantity is in the export unit and is the amount the invoices try
					// to cover.
					exportWriteOffNumber = poll.getWriteOffNumber();
				}

			} else if (StringUtils.isNotEmpty(billType) && ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) || "sim_vatinvoice".equals(billType))) {
				long traverseStartTime = System.currentTimeMillis();
				if (logger.isDebugEnabled()) {
					addLog("debug", String.format("logflag:pickWriteOffObjects traverse {%s} queue start", billType));
				}
				IDataEntityProperty unitProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimUnitProp : simUnitProp;
				IDataEntityProperty idProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimIdProp : simIdProp;
				BigDecimal queueWfSum = BigDecimal.ZERO;
				if (targetUnitId != null) {
					IWriteOffQueue curNoCanWfQueue = new WriteOffObjectQueue();
					// Pulls invoice entries until their converted sum reaches the export quantity.
					while (candidateQueue.size() > 0 && (queueWfSum.compareTo(exportWriteOffNumber)) < 0) {
						WriteOffObjectBase writeOffObjectBase = candidateQueue.peek();
						String invoiceUnit = (String) unitProp.getValueFast(writeOffObjectBase.getWriteOffObject());
						BigDecimal unitRate = getUnitRate(targetUnitName, targetUnitId, invoiceUnit);
						if (unitRate != null) {
							writeOffObjectBase = candidateQueue.poll();
							BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObjectBase);
							// Converts the invoice quantity into the export unit; for example, 5
							// at rate 2 becomes 10.
							BigDecimal canWONumber = originalNumber.multiply(unitRate);
							Long id = (Long) idProp.getValueFast(writeOffObjectBase.getWriteOffObject());
							rateMap.put(billType + id, unitRate);
							curCanWfQueue.add(writeOffObjectBase);
							queueWfSum = queueWfSum.add(canWONumber);
						} else {
							// 单位无法换算：没有单位的丢弃，其余暂存后放回队列
							if (StringUtils.isEmpty(invoiceUnit)) {
								candidateQueue.poll();
							} else {
								curNoCanWfQueue.add(candidateQueue.poll());
							}
						}
					}
					candidateQueue.addAll(curNoCanWfQueue.peekAll());
					if (logger.isDebugEnabled()) {
						addLog("debug", String.format("logflag: pickWriteOffObjects traverse {%s} queue end,cost:{%s}ms", billType, (System.currentTimeMillis() - traverseStartTime)));
					}
				}

				if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
					rimWriteOffNumber = queueWfSum;
				} else {
					simWriteOffNumber = queueWfSum;
				}
			}

			selectedQueues.add(curCanWfQueue);
		}

		// 取三者中绝对值最小的可核销量
		for (BigDecimal decimal : Arrays.asList(exportWriteOffNumber, rimWriteOffNumber, simWriteOffNumber)) {
			if ((decimal.abs().compareTo(needWriteOffNumber.abs()) < 0)) {
				needWriteOffNumber = decimal;
			}
		}

		List<IWriteOffQueue> finalQueues = new ArrayList<>(10);
		for (IWriteOffQueue candidateQueue : selectedQueues) {
			// A positive need trims each selection to it and returns the surplus to the working
			// queues.
			if (needWriteOffNumber.compareTo(BigDecimal.ZERO) > 0) {
				IWriteOffQueue writeOffQueue = pollQueue(candidateQueue, isWhole, needWriteOffNumber, rateMap, rimIdProp, simIdProp);
				finalQueues.add(writeOffQueue);
				reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
			} else {
				reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
				finalQueues.add(new WriteOffObjectQueue());
			}
		}

		if (logger.isDebugEnabled()) {
			addLog("debug", String.format("logflag:pickWriteOffObjects end,cost:{%s}ms", (System.currentTimeMillis() - startTime)));
		}
		return finalQueues;
	}

	private WriteOffObjectBase pollExportEntry(IWriteOffQueue candidateQueue) {
		// Skipped entries are not put back, so they leave the queue for good.
		WriteOffObjectBase poll = candidateQueue.poll();
		while (poll != null) {
			BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
			// 跳过美元离岸价或余量不大于0的数据
			if (mylaj.compareTo(BigDecimal.ZERO) <= 0 || poll.getWriteOffNumber().compareTo(BigDecimal.ZERO) <= 0) {
				poll = candidateQueue.poll();
			} else {
				break;
			}
		}
		// Also set when the queue was simply empty.
		if (poll == null) {
			isMylajZero = Boolean.TRUE;
		}
		return poll;
	}

	/**
	 * 将未被核销的剩余数据放回原队列或未匹配队列
	 *
	 * @param queuesMap    单据类型对应的原队列
	 * @param restQueue    需要放回的剩余数据
	 * @param recordExport true时放回原队列，false时放入未匹配队列
	 */
	private void reInQueue(Map<String, IWriteOffQueue> queuesMap, Map<String, BigDecimal> rateMap,
						   IWriteOffQueue restQueue, boolean recordExport, IDataEntityProperty simIdProp,
						   IDataEntityProperty rimIdProp, WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue) {
		long startTime = System.currentTimeMillis();
		if(logger.isDebugEnabled()) {
			addLog("debug", "logflag:pickWriteOffObjects reInQueue start");
		}
		String billType = getBillType(restQueue);
		// Nothing is requeued unless both invoice id properties are known.
		if (StringUtils.isNotEmpty(billType) && simIdProp != null && rimIdProp != null) {
			IWriteOffQueue originalQueue = queuesMap.get(billType);
			// Output invoices always go back to their working queue; export and input parts follow
			// recordExport, which every caller here passes as true.
			if ("sim_vatinvoice".equals(billType)) {
				originalQueue.addAll(restQueue.peekAll());
			} else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
				if (recordExport) {
					originalQueue.addAll(restQueue.peekAll());
				} else {
					rimNoMatchQueue.addAll(restQueue.peekAll());
				}
			} else if ("tdm_export_declaration".equals(billType)) {
				if (recordExport) {
					originalQueue.addAll(restQueue.peekAll());
				} else {
					exportNoMatchQueue.addAll(restQueue.peekAll());
				}
			}
		}
		if(logger.isDebugEnabled()) {
			addLog("debug", String.format("logflag:pickWriteOffObjects reInQueue end,cost:{%s}ms", (System.currentTimeMillis() - startTime)));
		}
	}

	private String getBillType(IWriteOffQueue candidateQueue) {
		// An empty queue has no bill type and returns null.
		WriteOffObjectBase peekOne = candidateQueue.peek();
		if (peekOne != null) {
			WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
			return writeOffBillConfig.getBillType();
		}
		return null;
	}

	private String getBillType(WriteOffObjectBase peekOne) {
		return getBillConfig(peekOne).getBillType();
	}

	private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {
		/*
		 * 模式2：手工整单或队列中有整单数据时按整单
		 * 模式3：按比例
		 * 其余：方案整单且队列中有整单数据时按整单
		 */
		if ("2".equals(schemeContextConfig.getWfMode()) && (schemeContextConfig.isManualWhole() || queueIsWhole(writeOffQueues))) {
			return true;
		} else if ("3".equals(schemeContextConfig.getWfMode())) {
			return false;
		} else if (schemeContextConfig.isWhole() && queueIsWhole(writeOffQueues)) {
			return true;
		}

		return false;
	}

	private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
		for (IWriteOffQueue writeOffQueue : writeOffQueues) {
			// Looks only at the first entry of each queue; execute calls this only after
			// isCompleted has confirmed that no queue is empty.
			if (writeOffQueue.peek().getWhole()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 确定单据配置
	 */
	private WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
		// The bill config is found by the pk of the object's write-off bill entity.
		return getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
	}

	/**
	 * 从配置获取出口报关单的源单位column
	 */
	static String getSourceUnitCol(DynamicObject typeObj) {
		// Static so that preparePropKey can use it with any loaded type object without instance
		// state.
		DynamicObjectCollection writeoffbillentry = typeObj.getDynamicObjectCollection("writeoffbillentry");
		// 取第一条源单配置
		Object mappingid = writeoffbillentry.get(0).getDynamicObject("wfmapping").get("id");
		DynamicObject mapping = TaxcWriteOffUtil.loadSingle(mappingid, "sbs_billfieldmapping");
		DynamicObjectCollection colsmap = mapping.getDynamicObjectCollection("colsmap");
		// Finds the mapping row whose target column is entry.unit; with no such row, Optional.get
		// throws NoSuchElementException.
		Optional<DynamicObject> targetbillcol = colsmap.stream().filter(item -> "entry.unit".equals(item.getString(
				"targetobjcol"))).findFirst();
		// 拿到源单位外键column
		return targetbillcol.get().getString("sourcebillcol");
	}
}
