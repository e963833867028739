/*
 * Checks report configurations on save and adds error messages to each entity that fails. For each
 * entity, validate runs checkData and then checkDuplicatedBlockNum. checkData looks at the
 * field-configuration entry: if any row sets a data segregation type, a segregation organisation
 * is required. It also checks type B rows for a control strategy and for multi-class base data
 * fields. checkDuplicatedBlockNum reports block numbers that repeat in the data-source entry.
 */
package kd.bplat.scmc.report.conf.op;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description 报表配置保存校验
 */
public class ReportConfSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataExts = this.getDataEntities();
		for (ExtendedDataEntity dataExt : dataExts) {
			checkData(dataExt);
			// Runs even when checkData returned early, so duplicate block numbers are still
			// reported.
			checkDuplicatedBlockNum(dataExt);
		}
	}
	
	private void checkDuplicatedBlockNum(ExtendedDataEntity dataExt) {
		DynamicObject data = dataExt.getDataEntity();
		// 遍历查询是否存在相同的数据块编码
		DynamicObjectCollection srcEntry = data.getDynamicObjectCollection("srcentry");
		// An empty entry has nothing to compare.
		if (srcEntry.isEmpty()) {
			return;
		}
		Set<String> blockNumSet = new HashSet<>(srcEntry.size());
		for (int i=0; i<srcEntry.size(); i++) {
			DynamicObject entry = srcEntry.get(i);
			String blockNum = entry.getString("blocknumber");
			// Blank block numbers are never counted as duplicates.
			if(StringUtils.isBlank(blockNum)) {
				continue;
			}
			// add returns false on a repeat, so only the later rows are reported, with 1-based row
			// numbers. For example, rows 1 and 3 both holding "A" give one error, for row 3.
			if (!blockNumSet.add(blockNum)) {
				addErrorMessage(dataExt,
						ResManager.loadKDString("实体数据源配置分录第{0}行“数据块编码”重复，请检查后重新录入。", "MSCOMMON-E-874776", "mpscmm-mscommon-report", i+1));
			}
		}
	}

	private void checkData(ExtendedDataEntity dataExt) {
		DynamicObject data = dataExt.getDataEntity();
		DynamicObjectCollection colsEntry = data.getDynamicObjectCollection("colsentry");
		// True as soon as any row has a non-blank segregation type.
		boolean dataSegFlag = false;
		// 判定是否启用数据隔离
		for (DynamicObject entry : colsEntry) {
			if (StringUtils.isNotBlank(entry.getString("datasegtype"))) {
				dataSegFlag = true;
				break;
			}
		}
		String dataSegOrg = data.getString("datasegorg");
		if (dataSegFlag && StringUtils.isBlank(dataSegOrg)) {
			addErrorMessage(dataExt, ResManager.loadKDString("请填写“数据隔离组织”。", "ReportConfSaveValidator_0", "mpscmm-mscommon-report"));
			// A missing organisation stops the rest of the row checks, so only this message is
			// shown for the entity.
			return;
		}
		
		// 判断数据隔离类型是否按数据规则权限隔离
		List<String> tips = new ArrayList<>();
		List<String> fieldNullLine = new ArrayList<>();
		for (DynamicObject entry : colsEntry) {
			if ("B".equals(entry.getString("datasegtype")) && StringUtils.isBlank(entry.getString("datactrlstrategy"))) {
				// Seq values of type B rows without a control strategy are collected so that they
				// can share one message.
				fieldNullLine.add(entry.getString("seq"));
			}
			// 报表对象
			DynamicObject repo = data.getDynamicObject("repo");
			// 报表字段
			String repoCol = entry.getString("repo_col");
			// Field metadata is looked up from the report object's id for every row, to test the
			// field's property type.
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(repo.getString("id"));
			IDataEntityProperty property = dataEntityType.findProperty(repoCol);
			// 多类别基础资料字段只支持按数据规则权限隔离，要给出提示
			if ("B".equals(entry.getString("datasegtype")) && (property instanceof ItemClassProp)) {
				StringBuilder alertMsg = new StringBuilder();
				alertMsg.append(ResManager.loadKDString("“报表字段配置”第{0}行“{1}”字段只支持按“数据规则权限”隔离。", "ReportConfSaveValidator_1",
						"mpscmm-mscommon-report", entry.getInt("seq"), entry.getString("colname")));
				tips.add(alertMsg.toString());
			}
		}
		if (!CollectionUtils.isEmpty(fieldNullLine)) {
			StringBuilder msg = new StringBuilder();
			// The rows are joined into one bracketed list. For example, seq 2 and 5 give "[2,5]"
			// in a single message.
			String seq = "[" + String.join(",", fieldNullLine) + "]";
			msg.append(ResManager.loadKDString("请填写“报表字段配置”第{0}行“数据控制策略”字段。", "ReportConfSaveValidator_2",
					"mpscmm-mscommon-report", seq));
			tips.add(msg.toString());
		}
		for (String tip : tips) {
			addMessage(dataExt, tip, ErrorLevel.Error);
		}
	}
}
