/*
 * Checks SQL-mapping records on save. Each entity must have both a mapping JSON and SQL text. The
 * SQL is parsed and checked by RptSqlParser. Every non-blank column named in the mapping's srccol
 * array must then appear among the parser's select columns. Failures add error messages to the
 * entity.
 */
package kd.bplat.scmc.report.conf.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bplat.scmc.report.core.RptSqlParser;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description SQL映射实体保存校验
 */
public class ReportJoinEntitySaveValidator extends AbstractValidator {
    private final static Log logger = LogFactory.getLog(ReportJoinEntitySaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataExts = this.getDataEntities();
        for (ExtendedDataEntity dataExt : dataExts) {
            checkData(dataExt);
        }
    }

	private void checkData(ExtendedDataEntity dataExt) {
		DynamicObject data = dataExt.getDataEntity();
		String mapInfoJson = data.getString("mapinfo_tag");
		// Both fields are tested before returning, so an entity with both blank gets two messages.
		boolean checkResult = true;
		if (StringUtils.isBlank(mapInfoJson)) {
			addErrorMessage(dataExt, ResManager.loadKDString("映射配置信息不能为空。", "ReportJoinEntitySaveValidator_0", "mpscmm-mscommon-report"));
			checkResult = false;
		}
		String sqlInfo = data.getString("sqlinfo_tag");
		if (StringUtils.isBlank(sqlInfo)) {
			addErrorMessage(dataExt, ResManager.loadKDString("SQL信息不能为空。", "ReportJoinEntitySaveValidator_1", "mpscmm-mscommon-report"));
			checkResult = false;
		}
		if (!checkResult) {
			return;
		}
		
		RptSqlParser sqlParser = new RptSqlParser();
		// parseSqlInfo must run before checkQuery and getAllSelectCols, which work on the parsed
		// SQL.
		try {
			sqlParser.parseSqlInfo(sqlInfo);
			// 校验语法
			sqlParser.checkQuery(null);
		} catch (KDBizException e) {
			// The stack trace is only logged; the user sees the validation message and the column
			// check is skipped.
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
			addErrorMessage(dataExt, ResManager.loadKDString("SQL信息不能为空。", "ReportJoinEntitySaveValidator_1", "mpscmm-mscommon-report"));
			return;
		}
		
		// 报表配置SQL查询映射列
		JSONObject mapInfo = JSONObject.parseObject(mapInfoJson);
		// srccol is read as an array of column names from the mapping JSON.
		JSONArray cols = mapInfo.getJSONArray("srccol");
		// 查询列
		Set<String> allSelectCols = sqlParser.getAllSelectCols();
		String col = null;
		for (int i=0, len=cols.size(); i<len; i++) {
			col = cols.getString(i);
			// Blank names are skipped. Each missing column adds its own error, so several missing
			// names give several messages.
			if(StringUtils.isNotBlank(col) && !allSelectCols.contains(cols.get(i))) {
				addErrorMessage(dataExt, ResManager.loadKDString("SQL语句中不存在字段“{0}”，请检查映射配置。", "ReportJoinEntitySaveValidator_2", "mpscmm-mscommon-report", cols.get(i)));
			}
		}
		
	}
}
