/*
 * Builds parameterized SQL update statements that write a fee-share result back into one field of
 * a bill. writeBack takes the value either from a field of the record row (header or entry) or
 * from a formula stored in the rule config. Every path ends in writeBackMethod, which finds the
 * target field and returns a map holding "sql" and "params". writeBackMethod also fills the passed
 * BackWriteDetail with the field, value and write-back type. When the detail's flag is "1", it
 * also stores the reverse statement, so the same detail object is changed by each call that uses
 * it.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 费用分摊回写sql构建类
 */
public class FeeShareWriteBackHelper {
	/**
	 * 构建回写sql
	 * @param writeBackRuleConfig 回写配置
	 * @param writeOffObject 待回写数据载体
	 * @param recordEntry 记录数据
	 * @param detail 回写详情
	 * @return 更新sql
	 */
	public static List<Map<String, Object>> writeBack(FsWriteBackRuleConfig writeBackRuleConfig, FeeShareObjectBase writeOffObject,
													  DynamicObject recordEntry, EntryBackFeeShareDetail.BackWriteDetail detail) {
		String sourceColumn = writeBackRuleConfig.getSourceColumn();
		// Only the last dotted segment names the target field, e.g. "billentry.qty" gives "qty". A
		// name without a dot is used whole.
		String[] sourceColumnSegments = sourceColumn.split("\\.");
		String columnSegment = sourceColumnSegments[sourceColumnSegments.length - 1];
		//按取数方式分别进行回写
		if (writeBackRuleConfig.getAssignType().equals("0")) {
			return writeBackByColumn(writeBackRuleConfig, recordEntry, writeOffObject, columnSegment, detail);
		} else {
			return writeBackByExpression(writeBackRuleConfig, recordEntry, writeOffObject, columnSegment, detail);
		}
	}

	/**
	 * 按字段取数方式回写
	 * @param writeBackConfig 回写配置
	 * @param recordEntry 记录数据
	 * @param srcObject 待回写数据载体
	 * @param columnSegment 回写字段
	 * @return 回写sql
	 */
	private static List<Map<String, Object>> writeBackByColumn(FsWriteBackRuleConfig writeBackConfig, DynamicObject recordEntry, FeeShareObjectBase srcObject,
															   String columnSegment, EntryBackFeeShareDetail.BackWriteDetail detail) {
		// For entry rows only segments 0 and 1 matter; any deeper segment is ignored by
		// getEntryRecordValue.
		String[] recordColumnSegments = writeBackConfig.getRecordColumn().split("\\.");
		//无父节点 说明是单据头
		if (recordEntry.getParent() == null) {
			return buildMainAssWriteSqls(writeBackConfig, recordEntry, srcObject, columnSegment, detail);
		}
		// An entry row always yields exactly one value and therefore one statement.
		Object value = getEntryRecordValue(recordEntry, recordColumnSegments);
		Map<String, Object> updateSql = writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
		return Collections.singletonList(updateSql);
	}

	/**
	 * 构建单据头回写sql
	 * @param writeBackConfig 回写配置
	 * @param recordEntry 记录数据
	 * @param srcObject 待回写数据载体
	 * @param columnSegment 回写字段
	 * @return 回写sql
	 */
	private static List<Map<String, Object>> buildMainAssWriteSqls(FsWriteBackRuleConfig writeBackConfig, DynamicObject recordEntry,
																	FeeShareObjectBase srcObject, String columnSegment,
																   EntryBackFeeShareDetail.BackWriteDetail detail) {
		List<Map<String, Object>> updateSql = new ArrayList<>(4);
		Object value = getHeadRecordValue(recordEntry, writeBackConfig.getRecordColumn());
		// An array result produces one update statement per element, all sharing the same detail
		// object, so the detail ends up holding the last element's data.
		if (value instanceof Object[]) {
			Object[] results = (Object[]) value;
			for (Object result : results) {
				Map<String, Object> sql = writeBackMethod(writeBackConfig, srcObject, columnSegment, result, detail);
				updateSql.add(sql);
			}
		} else {
			Map<String, Object> sql = writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
			updateSql.add(sql);
		}
		return updateSql;
	}

	/**
	 * 获取单据头字段值
	 * @param recordEntry 记录数据
	 * @param recordColumn 记录字段
	 * @return 字段值
	 */
	private static Object getHeadRecordValue(DynamicObject recordEntry, String recordColumn) {
		RowDataModel billEntry = CommonUtils.getBillEntry(recordEntry);
		// The full dotted record column is passed unchanged, unlike the entry path, which splits
		// it.
		return billEntry.getValue(recordColumn);
	}

	/**
	 * 获取单据体字段值
	 * @param recordEntry 记录数据
	 * @param recordColumnSegments 记录字段
	 * @return 字段值
	 */
	private static Object getEntryRecordValue(DynamicObject recordEntry, String[] recordColumnSegments) {
		Object value;
		// "billentry.amount" reads "amount" from the row itself; a single segment such as "billno"
		// is read from the parent bill instead.
		if (recordColumnSegments.length > 1) {
			value = recordEntry.get(recordColumnSegments[1]);
		} else {
			DynamicObject parent = (DynamicObject) recordEntry.getParent();
			value = parent.get(recordColumnSegments[0]);
		}
		return value;
	}

	/**
	 * 按表达式取数方式回写
	 * @param writeBackConfig 回写配置
	 * @param recordEntry 记录数据
	 * @param srcObject 待回写数据载体
	 * @param columnSegment 回写字段
	 * @return 回写sql
	 */
	private static List<Map<String, Object>> writeBackByExpression(FsWriteBackRuleConfig writeBackConfig, DynamicObject recordEntry,
																   FeeShareObjectBase srcObject, String columnSegment,
																   EntryBackFeeShareDetail.BackWriteDetail detail) {
		// If the rule has no expression the value is null. writeBackMethod then writes null for
		// cover type "2" and throws the non-numeric error for types "0" and "1".
		Object value = buildValue(writeBackConfig, recordEntry);
		return Collections.singletonList(writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail));
	}

	/**
	 * 回写核心方法
	 * @param writeBackConfig 回写设置
	 * @param writeOffObjectBase 待回写数据载体
	 * @param columnSegment 回写字段
	 * @param value 回写值
	 * @return 回写sql
	 */
	private static Map<String, Object> writeBackMethod(FsWriteBackRuleConfig writeBackConfig, FeeShareObjectBase writeOffObjectBase,
													   String columnSegment, Object value, EntryBackFeeShareDetail.BackWriteDetail detail) {
		Map<String, Object> map = new HashMap<>(4);
		//用于判断字段为单据头还是单据体
		IDataEntityProperty entryProperty = writeOffObjectBase.getMainFieldEntityType().findProperty(columnSegment);
		IDataEntityProperty mainProperty = writeOffObjectBase.getWFBillEntityType().findProperty(columnSegment);
		String tableName;
		String tableGroup;
		String alias;
		String pkField;
		Object pkValue;
		if (entryProperty != null) {
			tableName =  writeOffObjectBase.getMainFieldEntityType().getAlias();
			tableGroup = entryProperty.getTableGroup();
			alias = entryProperty.getAlias();
			pkField = writeOffObjectBase.getPkField();
			pkValue = writeOffObjectBase.getPkValue();
		}else if (mainProperty != null) {
			tableName = writeOffObjectBase.getWFBillEntityType().getAlias();
			tableGroup = mainProperty.getTableGroup();
			alias = mainProperty.getAlias();
			pkField = writeOffObjectBase.getBillPkField();
			pkValue = writeOffObjectBase.getWfBillPk();
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("找不到反写字段%s。", "WriteOffBillBackExecutor_0", "mpscmm-mscommon-feeshare", new Object[0]), columnSegment));
		}

		// A table group moves the column to a split table, e.g. alias "t_bill" with group "a"
		// becomes "t_bill_a".
		if (StringUtils.isNotEmpty(tableGroup)) {
			tableName = tableName + "_" + tableGroup;
		}

		// 回写方式 0累加,1累减,2覆盖
		String writeBackType = writeBackConfig.getWriteBackType();
		//数字型回写
		if (value instanceof BigDecimal) {
			BigDecimal writeBackValue = (BigDecimal) value;
			// Accumulate: the rollback statement subtracts the same amount and reuses the same
			// parameter array, so undoing it restores the original total.
			if (writeBackType.equals("0")) {
				String sql = "update " + tableName + " set " + alias + " = " + alias + " +  ?  where " + pkField + " = ? ;";
				Object[] objects = new Object[]{writeBackValue, pkValue};
				if ("1".equals(detail.getFlag())) {
					String rollbackSql = "update " + tableName + " set " + alias + " = " + alias + " -  ?  where " + pkField + " = ? ;";
					detail.setRollbackSql(rollbackSql);
					detail.setSqlParam(objects);
				}
				map.put("sql", sql);
				map.put("params", objects);
				detail.setBillField(columnSegment);
				detail.setValue(writeBackValue);
				detail.setWriteBackType("0");
				return map;
			} else if (writeBackType.equals("1")) {
				// Subtract: the mirror of accumulate, with a rollback that adds the amount back.
				String sql = "update " + tableName + " set " + alias + " = " + alias + " - ?  where " + pkField + " = ? ;";
				Object[] objects = new Object[]{writeBackValue, pkValue};
				if ("1".equals(detail.getFlag())) {
					String rollbackSql = "update " + tableName + " set " + alias + " = " + alias + " + ?  where " + pkField + " = ? ;";
					detail.setRollbackSql(rollbackSql);
					detail.setSqlParam(objects);
				}
				detail.setBillField(columnSegment);
				detail.setValue(writeBackValue);
				detail.setWriteBackType("1");
				map.put("sql", sql);
				map.put("params", objects);
				return map;
				//数字型覆盖回写
			} else if (writeBackType.equals("2")) {
				// Cover: the current value is read before the overwrite, so the rollback statement
				// can put it back with the same SQL text.
				Object srcValue = writeOffObjectBase.getValue(columnSegment);
				String sql = "update " + tableName + " set " + alias + " = ? where " + pkField + " = ?;";
				if ("1".equals(detail.getFlag())) {
					Object[] param = new Object[]{srcValue, pkValue};
					detail.setRollbackSql(sql);
					detail.setSqlParam(param);
				}
				detail.setCoverOldValue(srcValue);
				detail.setBillField(columnSegment);
				// toPlainString keeps the recorded value free of exponent notation, e.g. 1E+3 is
				// stored as "1000".
				detail.setCoverValue(writeBackValue.toPlainString());
				detail.setWriteBackType("2");
				Object[] objects = new Object[]{writeBackValue, pkValue};
				map.put("sql", sql);
				map.put("params", objects);
				return map;
			} else {
				// Only "0", "1" and "2" are known for numeric values; any other code stops the
				// write-back with an error.
				throw new KDBizException(String.format(ResManager.loadKDString("反写方式“%s”不存在。", "WfSnapShootHolder_1", "mpscmm-mscommon-feeshare", new Object[0]), writeBackType));
			}
			//非数字型覆盖回写
		} else if (writeBackType.equals("2")) {
			// Base-data references are written as their primary key, both for the new value and
			// for the old value kept for rollback.
			Object writeBackValue = getFieldValue(value);
			Object srcValue = writeOffObjectBase.getValue(columnSegment);
			Object oldWriteBackValue = getFieldValue(srcValue);
			String sql = "update " + tableName + " set " + alias + " = ? where " + pkField + " = ? ;";
			if ("1".equals(detail.getFlag())) {
				Object[] param = new Object[]{oldWriteBackValue, pkValue};
				detail.setRollbackSql(sql);
				detail.setSqlParam(param);
			}
			detail.setCoverOldValue(oldWriteBackValue);
			detail.setBillField(columnSegment);
			detail.setCoverValue(writeBackValue);
			detail.setWriteBackType("2");
			Object[] objects = new Object[]{writeBackValue, pkValue};
			map.put("sql", sql);
			map.put("params", objects);
			return map;
		} else {
			// Reached when a non-BigDecimal value meets type "0", "1" or any other non-cover code.
			throw new KDBizException(ResManager.loadKDString("非数字类型字段不能使用累加、累减反写方式。",
					"WfSnapShootHolder_0", "mpscmm-mscommon-feeshare", new Object[0]));
		}
	}

	/**
	 * 获取用于进行覆盖回写的字段值
	 * @param value 字段值
	 * @return 基础资料：返回pk；其它：返回原值
	 */
	private static Object getFieldValue(Object value) {
		Object writeBackValue = value;
		if (value instanceof DynamicObject) {
			writeBackValue = ((DynamicObject) value).getPkValue();
		}
		return writeBackValue;
	}

	/**
	 * 按公式方式取数
	 * @param writeBackConfig 回写配置
	 * @param recordEntry 记录数据
	 * @return 回写值
	 */
	private static Object buildValue(FsWriteBackRuleConfig writeBackConfig, DynamicObject recordEntry) {
		String expression = writeBackConfig.getExpression();
		// An empty expression is not an error; the caller receives null.
		if (StringUtils.isEmpty(expression)) {
			return null;
		}
		// The stored expression is serialized JSON for a CRCondition; the formula text itself is
		// inside it.
		CRCondition condition = SerializationUtils.fromJsonString(expression, CRCondition.class);
		// Each variable in the formula is resolved against the current row and bill. A header
		// record (no parent) is its own bill; an entry row's parent is the bill.
		String[] columns = FormulaEngine.extractVariables(condition.getExpression());
		Map<String, Object> args = new HashMap<>(16);
		// The row model is rebuilt for each variable from the same row, so every variable resolves
		// against the same context.
		for(String column : columns) {
			String entryName = recordEntry.getDataEntityType().getName();
			DynamicObject parent = (DynamicObject) recordEntry.getParent();
			//无父节点 说明是单据头
			BillEntityType type = (BillEntityType) (parent == null ? recordEntry : parent).getDataEntityType();
			RowDataModel rowDataModel = new RowDataModel(entryName, type);
			rowDataModel.setRowContext(recordEntry);
			// Variables are keyed by their exact names in the formula, so the engine can bind each
			// one when it evaluates the formula.
			args.put(column, rowDataModel.getValue(column));
		}
		// The Excel-style formula's result is returned as is. Only a BigDecimal result can take
		// the accumulate or subtract paths.
		return FormulaEngine.execExcelFormula(condition.getExpression(), args);
	}
}
