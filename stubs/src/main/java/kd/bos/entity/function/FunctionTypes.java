// Stand-in for the host platform: the functions a formula editor offers, in groups; written as XML for the editor.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;

public class FunctionTypes {
	private List<FunctionGroup> functionGroups = new ArrayList<>();
	private List<FunctionType> functionTypes = new ArrayList<>();

	public List<FunctionGroup> getFunctionGroups() {
		return functionGroups;
	}

	public void setFunctionGroups(List<FunctionGroup> functionGroups) {
		this.functionGroups = functionGroups;
	}

	public List<FunctionType> getFunctionTypes() {
		return functionTypes;
	}

	public void setFunctionTypes(List<FunctionType> functionTypes) {
		this.functionTypes = functionTypes;
	}

	/** Every function: the common ones and those the business clouds register; a new list on each call. */
	public static FunctionTypes get() {
		FunctionTypes all = getCommonFuncs();
		FunctionTypes cloud = ConvertFuncLoader.loadBizCloudFuncTypes();
		all.getFunctionGroups().addAll(cloud.getFunctionGroups());
		all.getFunctionTypes().addAll(cloud.getFunctionTypes());
		return all;
	}

	/** The common functions: those the stand-in's expression evaluator (kd.bos.stub.algo.Expr) knows; a new list on each call. */
	public static FunctionTypes getCommonFuncs() {
		FunctionTypes ft = new FunctionTypes();
		ft.functionGroups.add(new FunctionGroup("MATH", "数学函数"));
		ft.functionGroups.add(new FunctionGroup("TEXT", "文本函数"));
		ft.functionGroups.add(new FunctionGroup("LOGIC", "逻辑函数"));
		ft.functionGroups.add(new FunctionGroup("CONVERT", "转换函数"));
		ft.functionTypes.add(new FunctionType("ABS", "MATH", "绝对值", "ABS(x)", "x 的绝对值", "decimal"));
		ft.functionTypes.add(new FunctionType("ROUND", "MATH", "四舍五入", "ROUND(x, scale)", "x 四舍五入到 scale 位小数，scale 缺省为 0", "decimal"));
		ft.functionTypes.add(new FunctionType("UPPER", "TEXT", "转大写", "UPPER(s)", "s 的大写", "string"));
		ft.functionTypes.add(new FunctionType("LOWER", "TEXT", "转小写", "LOWER(s)", "s 的小写", "string"));
		ft.functionTypes.add(new FunctionType("TRIM", "TEXT", "去空格", "TRIM(s)", "去掉 s 首尾的空格", "string"));
		ft.functionTypes.add(new FunctionType("LEN", "TEXT", "长度", "LEN(s)", "s 的字符数", "int"));
		ft.functionTypes.add(new FunctionType("SUBSTR", "TEXT", "截取", "SUBSTR(s, from, len)", "s 从第 from 个字符起（从 1 数）的 len 个字符，len 缺省取到末尾", "string"));
		ft.functionTypes.add(new FunctionType("CONCAT", "TEXT", "连接", "CONCAT(a, b, ...)", "依次连接各参数，空值按空串", "string"));
		ft.functionTypes.add(new FunctionType("IIF", "LOGIC", "条件取值", "IIF(cond, a, b)", "cond 成立取 a，否则取 b", "object"));
		ft.functionTypes.add(new FunctionType("IFNULL", "LOGIC", "空值替换", "IFNULL(a, b, ...)", "第一个非空的参数", "object"));
		ft.functionTypes.add(new FunctionType("LONG", "CONVERT", "转长整数", "LONG(x)", "x 转为长整数", "long"));
		ft.functionTypes.add(new FunctionType("INT", "CONVERT", "转整数", "INT(x)", "x 转为整数", "int"));
		ft.functionTypes.add(new FunctionType("DECIMAL", "CONVERT", "转数值", "DECIMAL(x)", "x 转为数值", "decimal"));
		ft.functionTypes.add(new FunctionType("STRING", "CONVERT", "转文本", "STRING(x)", "x 转为文本", "string"));
		ft.functionTypes.add(new FunctionType("BOOLEAN", "CONVERT", "转布尔", "BOOLEAN(x)", "x 转为布尔值", "boolean"));
		return ft;
	}

	/**
	 * &lt;FunctionTypes&gt;&lt;FunctionGroups&gt;&lt;FunctionGroup&gt;&lt;Id/&gt;&lt;Name/&gt;&lt;/FunctionGroup&gt;...&lt;/FunctionGroups&gt;
	 * &lt;FunctionTypes&gt;&lt;FunctionType&gt;&lt;Id/&gt;&lt;GroupId/&gt;&lt;Name/&gt;&lt;Def/&gt;&lt;Desc/&gt;&lt;ReturnType/&gt;&lt;/FunctionType&gt;...
	 * &lt;/FunctionTypes&gt;&lt;/FunctionTypes&gt;; an element whose value is null is left out.
	 */
	public static String serializeToXML(FunctionTypes ft) {
		StringBuilder xml = new StringBuilder("<FunctionTypes>\n  <FunctionGroups>\n");
		for (FunctionGroup g : ft.getFunctionGroups()) {
			xml.append("    <FunctionGroup>");
			element(xml, "Id", g.getId());
			element(xml, "Name", text(g.getName()));
			xml.append("</FunctionGroup>\n");
		}
		xml.append("  </FunctionGroups>\n  <FunctionTypes>\n");
		for (FunctionType t : ft.getFunctionTypes()) {
			xml.append("    <FunctionType>");
			element(xml, "Id", t.getId());
			element(xml, "GroupId", t.getGroupId());
			element(xml, "Name", text(t.getName()));
			element(xml, "Def", t.getDef());
			element(xml, "Desc", text(t.getDesc()));
			element(xml, "ReturnType", t.getReturnType());
			xml.append("</FunctionType>\n");
		}
		return xml.append("  </FunctionTypes>\n</FunctionTypes>").toString();
	}

	private static String text(LocaleString s) {
		return s == null ? null : s.getLocaleValue();
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;")).append("</").append(name).append('>');
		}
	}
}
