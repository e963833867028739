/*
 * Carries the settings of a field-selection form: the tree JSON, multi-select, full-path return
 * and selected node ids. toMap writes them as strings under fixed keys, and
 * fillByFormShowParameter reads the same keys back, so the two must stay in step.
 */
package kd.mpscmm.mscommon.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SelectParams {

	private static final String P_jsonTree = "p_jsontree";
	private static final String P_isMulti = "p_ismulti";
	private static final String P_isReturnFullName = "p_isreturnfullname";
	private static final String P_selectedNodeIds = "p_selectednodeids";
	/**
	 * 树形JSON格式
	 */
	private String jsonTree;
	/**
	 * 是否多选
	 */
	private boolean isMulti;
	/**
	 * 是否返回完整字段路径
	 */
	private boolean isReturnFullName;
	/**
	 * 已选择的节点id
	 */
	private String selectedNodeIds;

	public Map<String, String> toMap() {
		Map<String, String> param = new HashMap<String, String>(4);
		param.put(P_jsonTree, jsonTree);
		// Booleans travel as the text "true" or "false".
		param.put(P_isMulti, String.valueOf(isMulti));
		param.put(P_isReturnFullName, String.valueOf(isReturnFullName));
		param.put(P_selectedNodeIds, selectedNodeIds);
		return param;
	}

	public void fillByFormShowParameter(Map<String, Object> params) {
		// Absent keys leave the current values unchanged, so the constructor's default survives.
		Object value = params.get(P_jsonTree);
		if (value != null)
			this.jsonTree = value.toString();
		value = params.get(P_selectedNodeIds);
		if (value != null)
			this.selectedNodeIds = value.toString();
		value = params.get(P_isMulti);
		// Only a value whose text is exactly "true" sets the flag; "TRUE" or "1" clear it.
		if (value != null)
			this.isMulti = "true".equals(value.toString());
		value = params.get(P_isReturnFullName);
		if (value != null)
			this.isReturnFullName = "true".equals(value.toString());
	}

	/**
	 * Full field paths are returned unless a setter call or a passed parameter turns this off.
	 */
	public SelectParams() {
		this.isReturnFullName = true;
	}

	public String getJsonTree() {
		return jsonTree;
	}

	@SdkDeprecated
	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	public boolean isMulti() {
		return isMulti;
	}

	public void setMulti(boolean isMulti) {
		this.isMulti = isMulti;
	}

	public boolean isReturnFullName() {
		return isReturnFullName;
	}

	public void setReturnFullName(boolean isReturnFullName) {
		this.isReturnFullName = isReturnFullName;
	}

	public String getSelectedNodeIds() {
		return selectedNodeIds;
	}

	public void setSelectedNodeIds(String selectedNodeIds) {
		this.selectedNodeIds = selectedNodeIds;
	}
}
