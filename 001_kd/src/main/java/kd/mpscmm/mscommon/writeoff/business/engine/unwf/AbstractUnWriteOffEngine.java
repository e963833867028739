/*
 * start runs a fixed sequence. It takes a new sequence number, builds the log with initUnWFLog and
 * runs execute, then finishes and saves the log in a finally block whether execute returns or
 * throws. Inside execute, subclasses use the protected helpers to load type configurations, build
 * select fields, load records and create a holder. handleUnWfKDTXHolder then checks the records
 * and fills the holder with types, rollback SQL, bills to delete and the records themselves. Type
 * configurations are cached per engine instance in typeConfigMap, which getTypeConfig and
 * handleUnWfKDTXHolder share.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.lang3.StringUtils;

/**
 * 反核销引擎模板：生成反核销序号、初始化日志、执行反核销、保存日志。
 * 子类给出日志头（{@link #initUnWFLog()}）和反核销过程（{@link #execute()}），过程中用本类加载核销类别、记录，
 * 并把核销记录整理到最终一致性参数（{@link BackWfKdtxParamHolder}）中。
 */
public abstract class AbstractUnWriteOffEngine {

	protected static final Log logger = LogFactory.getLog(AbstractUnWriteOffEngine.class);

	/**
	 * Set at the beginning of start, so getSeq returns null if called before start.
	 */
	private String seq;

	/**
	 * Assigned in start before execute runs, so subclasses can read it through getUnWriteOffLog
	 * during execute and createHolder can pass it on.
	 */
	private UnWriteOffLog unWriteOffLog;

	/**
	 * Created lazily and then reused for the life of the engine.
	 */
	private WriteOffParamManager writeOffParamManager;

	/**
	 * 本次加载的核销类别配置，按id
	 */
	private final Map<Long, WriteOffTypeConfig> typeConfigMap = new HashMap<>(8);

	/**
	 * 执行反核销：生成序号，初始化日志，执行，最后保存日志（出错时记失败及原因后抛出）
	 */
	public final void start() {
		// The sequence and log are assigned before execute so subclasses can use them while it
		// runs.
		this.seq = WriteSeqHelper.getSeq();
		this.unWriteOffLog = initUnWFLog();
		Exception error = null;
		try {
			execute();
		} catch (RuntimeException e) {
			// The exception is kept for finishLog and rethrown unchanged, so callers still receive
			// it.
			error = e;
			throw e;
		} finally {
			// finishLog runs before saveLog so the saved log carries the outcome of execute.
			UnWriteOffLogHelper.finishLog(unWriteOffLog, error);
			UnWriteOffLogHelper.saveLog(unWriteOffLog);
		}
	}

	/**
	 * 初始化反核销日志（日志头、源单信息）
	 */
	protected abstract UnWriteOffLog initUnWFLog();

	/**
	 * 反核销过程
	 */
	protected abstract void execute();

	protected String getSeq() {
		return seq;
	}

	protected UnWriteOffLog getUnWriteOffLog() {
		return unWriteOffLog;
	}

	/**
	 * 业务参数，第一次使用时加载
	 */
	protected WriteOffParamManager getWriteOffParamManager() {
		// Built once per engine; every holder made by createHolder and its plugin factory receive
		// this same instance.
		if (writeOffParamManager == null) {
			writeOffParamManager = WriteOffParamManager.create();
		}
		return writeOffParamManager;
	}

	/**
	 * 加载核销类别配置，顺序同传入的id（重复的id只取一次，不存在的id跳过）
	 */
	protected List<WriteOffTypeConfig> getTypeConfig(List<Long> wfTypeIds) {
		// LinkedHashSet drops duplicates and keeps first-seen order, so ids [3, 1, 3] load as [3,
		// 1].
		Set<Long> ids = new LinkedHashSet<>(wfTypeIds);
		Map<Object, DynamicObject> wfTypeObjs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "msmod_writeofftype");
		List<WriteOffTypeConfig> typeConfigs = new ArrayList<>(ids.size());
		for (Long id : ids) {
			DynamicObject wfTypeObj = wfTypeObjs.get(id);
			// Ids with no loaded object are skipped, so the result can be shorter than the
			// distinct id set.
			if (wfTypeObj == null) {
				continue;
			}
			WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfTypeObj);
			// Cached here so that later getLoadedTypeConfig calls in handleUnWfKDTXHolder reuse
			// this instance instead of building a new one.
			typeConfigMap.put(id, typeConfig);
			typeConfigs.add(typeConfig);
		}
		return typeConfigs;
	}

	/**
	 * 核销记录的加载字段（逗号分隔）：记录模板的全部字段（分录字段为 分录标识.字段），反核销内置插件声明的该记录单字段，以及扩展插件声明的字段
	 *
	 * @param customBillFieldMap 扩展插件声明的字段，key 记录单标识
	 * @param typeConfigs 记录单相同的核销类别
	 * @param recordEntity 记录单标识
	 * @param templateEnum 记录单模板
	 */
	protected String getSelectFields(Map<String, Set<String>> customBillFieldMap, List<WriteOffTypeConfig> typeConfigs,
			String recordEntity, WriteoffTemplateTypeEnum templateEnum) {
		// LinkedHashSet drops names repeated across the three sources and keeps template fields
		// first.
		Set<String> fields = new LinkedHashSet<>(32);
		// Only the first type's template is used, so typeConfigs must not be empty. Without a
		// template number, the record entity's own metadata supplies the fields.
		String templateEntity = typeConfigs.get(0).getWfRecordTemplateNum();
		MainEntityType templateType = EntityMetadataCache.getDataEntityType(templateEntity == null ? recordEntity : templateEntity);
		for (IDataEntityProperty property : templateType.getProperties()) {
			if (property instanceof EntryProp) {
				for (IDataEntityProperty entryProperty : ((EntryProp) property).getItemType().getFields().values()) {
					// An entry field becomes entryName.fieldName, e.g. field qty in entry entry
					// becomes entry.qty.
					fields.add(property.getName() + "." + entryProperty.getName());
				}
			} else {
				fields.add(property.getName());
			}
		}
		for (WriteOffTypeConfig typeConfig : typeConfigs) {
			// Plugin keys come grouped by entity, and only the set for this record entity is
			// taken.
			Set<String> pluginFields = UnWfPluginFactory.getAllPluginPrepareKeys(typeConfig.getId(), false).get(recordEntity);
			if (pluginFields != null) {
				fields.addAll(pluginFields);
			}
		}
		Set<String> customFields = customBillFieldMap.get(recordEntity);
		if (customFields != null) {
			fields.addAll(customFields);
		}
		return String.join(",", fields);
	}

	/**
	 * 按条件加载核销记录
	 */
	protected Collection<DynamicObject> loadRecordsFromDB(String recordEntity, String selectFields, QFilter filter) {
		// Arrays.asList wraps the loaded array, so the returned collection has a fixed size.
		return Arrays.asList(BusinessDataServiceHelper.load(recordEntity, selectFields, filter.toArray()));
	}

	/**
	 * 创建反核销最终一致性参数，带上本次的业务参数、插件工厂和日志
	 */
	protected BackWfKdtxParamHolder createHolder(WriteoffTemplateTypeEnum templateEnum) {
		BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder(templateEnum);
		holder.setWriteOffParamManager(getWriteOffParamManager());
		// The plugin factory receives the same parameter manager as the holder.
		holder.setUnWfPluginExtFactory(new UnWfPluginExtFactory().setWriteOffParamManager(getWriteOffParamManager()));
		holder.setUnWriteOffLog(unWriteOffLog);
		return holder;
	}

	/**
	 * 核销记录检查后放入最终一致性参数：
	 * 按核销类别整批检查（含未完成的分布式事务）、逐条检查、执行反核销前插件，
	 * 再取核销记录上的反写明细（回退源单反写的sql）和需要删除的自动生成单据。任一检查不通过时抛出异常，不放入任何记录。
	 */
	protected void handleUnWfKDTXHolder(BackWfKdtxParamHolder holder, Collection<DynamicObject> records,
			WriteoffTemplateTypeEnum templateEnum) {
		UnWfPluginExtFactory unWfPluginExtFactory = holder.getUnWfPluginExtFactory();
		// Records are grouped by type id in first-seen order; records of types 7, 9, 7 form group
		// 7 and then group 9.
		Map<Long, List<DynamicObject>> typeRecords = new LinkedHashMap<>(8);
		for (DynamicObject record : records) {
			MapUtils.mapGetListValue(typeRecords, record.getLong("writeofftypeid.id")).add(record);
		}
		Map<Long, WriteOffTypeConfig> recordTypeConfigs = new HashMap<>(8);
		// Checks for every group finish in this loop before the second loop starts writing to the
		// holder.
		for (Map.Entry<Long, List<DynamicObject>> entry : typeRecords.entrySet()) {
			WriteOffTypeConfig typeConfig = getLoadedTypeConfig(entry.getKey());
			recordTypeConfigs.put(entry.getKey(), typeConfig);
			// For each type, the batch check runs before the per-record checks.
			unWfPluginExtFactory.batchCheck(entry.getValue(), typeConfig, false);
			for (DynamicObject record : entry.getValue()) {
				unWfPluginExtFactory.check(record, typeConfig, false);
			}
		}
		for (Map.Entry<Long, List<DynamicObject>> entry : typeRecords.entrySet()) {
			WriteOffTypeConfig typeConfig = recordTypeConfigs.get(entry.getKey());
			holder.addWfType(typeConfig);
			for (DynamicObject record : entry.getValue()) {
				// The pre-rollback plugin runs for each record before that record's SQL and bills
				// to delete are read, in record order.
				unWfPluginExtFactory.beforeBackWriteOff(record, typeConfig);
				addBackSql(holder, record, templateEnum);
				DeleteAutoBill deleteAutoBill = getDeleteAutoBill(record, typeConfig.getId());
				// A record with no generated bills to delete adds nothing to the delete list.
				if (!deleteAutoBill.getAutoBillConfigs().isEmpty()) {
					holder.addAutoBill(deleteAutoBill);
				}
				holder.addWfRecord(record, typeConfig);
			}
		}
	}

	private WriteOffTypeConfig getLoadedTypeConfig(Long wfTypeId) {
		WriteOffTypeConfig typeConfig = typeConfigMap.get(wfTypeId);
		if (typeConfig == null) {
			// Types not loaded earlier by getTypeConfig are built by id here and cached, so later
			// records of the same type reuse that instance.
			typeConfig = WriteOffTypeConfig.buildById(wfTypeId);
			typeConfigMap.put(wfTypeId, typeConfig);
		}
		return typeConfig;
	}

	/**
	 * 回退核销时的源单反写：单据头明细（headwfinfo_tag 的 detail）及分录各侧的反写明细
	 */
	private void addBackSql(BackWfKdtxParamHolder holder, DynamicObject record, WriteoffTemplateTypeEnum templateEnum) {
		// The header JSON is parsed here for SQL and parsed again in getDeleteAutoBill for bills
		// to delete.
		BackWriteOffDetail headDetail = parseHeadDetail(record);
		if (headDetail != null) {
			addBackSql(holder, headDetail.getDetail());
		}
		// Left-right templates keep details in two entry fields, one per side; all other templates
		// use a single field.
		List<String> entryTags = WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == templateEnum
				? Arrays.asList("mainwfinfo_tag", "asswfinfo_tag") : Arrays.asList("wfinfo_tag");
		for (DynamicObject recordEntry : record.getDynamicObjectCollection("entry")) {
			for (String entryTag : entryTags) {
				String detailText = recordEntry.getString(entryTag);
				// Blank entry text is skipped, and non-blank text is parsed as JSON with parse
				// errors passed up to the caller.
				if (StringUtils.isNotBlank(detailText)) {
					addBackSql(holder, JSON.parseObject(detailText, EntryBackWriteOffDetail.class));
				}
			}
		}
	}

	/**
	 * 每条反写明细一句sql：字段减去核销时加上的值；值为空或0的明细没有改动源单，跳过
	 */
	private void addBackSql(BackWfKdtxParamHolder holder, EntryBackWriteOffDetail detail) {
		if (detail == null || detail.getBackWriteDetailList() == null) {
			return;
		}
		for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : detail.getBackWriteDetailList()) {
			String value = backWriteDetail.getValue();
			// Blank values are skipped before parsing, and BigDecimal comparison treats 0.00 as
			// zero, so those details add no statement.
			if (StringUtils.isBlank(value) || BigDecimal.ZERO.compareTo(new BigDecimal(value)) == 0) {
				continue;
			}
			String field = backWriteDetail.getField();
			// Example: a detail value of 5 on a field that write-off raised to 12 brings the field
			// back to 7; the value and the key are bound as the two parameters.
			String sql = "update " + backWriteDetail.getTable() + " set " + field + " = " + field + " - ? where "
					+ backWriteDetail.getPkField() + " = ?";
			// Each statement is registered under the detail's database route.
			holder.addSql(backWriteDetail.getDbRoute(), sql, new Object[]{new BigDecimal(value), backWriteDetail.getPkValue()});
		}
	}

	/**
	 * 核销自动生成、反核销时要删除的单据，按单据标识归类
	 */
	private DeleteAutoBill getDeleteAutoBill(DynamicObject record, Long wfTypeId) {
		DeleteAutoBill deleteAutoBill = new DeleteAutoBill();
		BackWriteOffDetail headDetail = parseHeadDetail(record);
		if (headDetail == null || headDetail.getAutoList() == null) {
			return deleteAutoBill;
		}
		Map<String, List<Long>> billIds = new LinkedHashMap<>(4);
		for (BackWriteOffDetail.AutoGeneration autoGeneration : headDetail.getAutoList()) {
			// Only entries whose delete flag is TRUE are collected; a null or FALSE flag keeps the
			// bill.
			if (Boolean.TRUE.equals(autoGeneration.getDelete())) {
				// Ids are grouped by bill type in first-seen order, giving one AutoBillConf per
				// bill type.
				MapUtils.mapGetListValue(billIds, autoGeneration.getBillType()).add(autoGeneration.getBillId());
			}
		}
		for (Map.Entry<String, List<Long>> entry : billIds.entrySet()) {
			deleteAutoBill.getAutoBillConfigs().add(new AutoBillConf(entry.getKey(), wfTypeId, entry.getValue()));
		}
		return deleteAutoBill;
	}

	private BackWriteOffDetail parseHeadDetail(DynamicObject record) {
		String headText = record.getString("headwfinfo_tag");
		// Blank header text yields null, which both callers treat as having no header detail.
		if (StringUtils.isBlank(headText)) {
			return null;
		}
		return JSON.parseObject(headText, BackWriteOffDetail.class);
	}
}
