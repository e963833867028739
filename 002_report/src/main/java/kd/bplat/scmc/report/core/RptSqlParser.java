/*
 * Parses a report's SQL text once and keeps both the text and the parsed statement for the later
 * calls. checkQuery and getAllSelectCols read that state, so parseSqlInfo must run first. Parse
 * and check failures all surface as KDBizException with the same resource key.
 */
package kd.bplat.scmc.report.core;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * 报表SQL映射实体的SQL解析
 */
public class RptSqlParser {

	private String sql;
	/**
	 * Stays null until parseSqlInfo succeeds. checkQuery then refuses, because null is not a
	 * Select.
	 */
	private Statement statement;

	/**
	 * 解析SQL文本; 语法错误时抛出KDBizException
	 */
	public void parseSqlInfo(String sqlInfo) {
		this.sql = sqlInfo;
		try {
			statement = CCJSqlParserUtil.parse(sqlInfo);
		} catch (JSQLParserException e) {
			throw new KDBizException(ResManager.loadKDString("SQL语法错误：{0}", "RptSqlParser_0", "mpscmm-mscommon-report", e.getMessage()));
		}
	}

	/**
	 * 校验SQL只能为查询语句; 指定数据库路由时, 还在该库上执行一次不取数的查询, 以校验表和字段
	 */
	public void checkQuery(DBRoute route) {
		if (!(statement instanceof Select)) {
			throw new KDBizException(ResManager.loadKDString("SQL只能为查询语句。", "RptSqlParser_1", "mpscmm-mscommon-report"));
		}
		if (route != null) {
			try {
				// Wrapping the text as a subquery with 1 = 0 makes the database resolve the tables
				// and columns without returning any rows. The data set is closed at once.
				DB.queryDataSet(RptSqlParser.class.getName(), route, "select * from (" + sql + ") t where 1 = 0", null).close();
			} catch (RuntimeException e) {
				// Any runtime failure on the database side is reported with the same message as a
				// parse error.
				throw new KDBizException(ResManager.loadKDString("SQL语法错误：{0}", "RptSqlParser_0", "mpscmm-mscommon-report", e.getMessage()));
			}
		}
	}

	/**
	 * 查询列: 有别名取别名, 否则取字段名(不含表别名); 联合查询取第一个查询的列
	 */
	public Set<String> getAllSelectCols() {
		Set<String> cols = new LinkedHashSet<>();
		Select select = (Select) statement;
		// A union can nest further unions, so this keeps taking the first branch until it reaches
		// a plain select.
		while (select instanceof SetOperationList) {
			select = ((SetOperationList) select).getSelect(0);
		}
		for (SelectItem<?> item : ((PlainSelect) select).getSelectItems()) {
			// For example, "a.fbillno as billno" gives billno, "a.fid" gives fid, and an unaliased
			// sum(...) gives nothing. The linked set keeps select order and drops repeats.
			if (item.getAlias() != null) {
				cols.add(item.getAlias().getName());
			} else if (item.getExpression() instanceof Column) {
				cols.add(((Column) item.getExpression()).getColumnName());
			}
		}
		return cols;
	}
}
