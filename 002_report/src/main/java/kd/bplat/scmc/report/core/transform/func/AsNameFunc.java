/*
 * Map function that renames fields for display: the constructor gives each source field found in
 * asName that name and alias and builds result metadata from the fields, while map returns each
 * row unchanged, so only the names differ.
 */
package kd.bplat.scmc.report.core.transform.func;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 为适应页面控件，需要将数据表中的字段名改成前端的展示字段名。
 */
@SdkDeprecated
public class AsNameFunc extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	
	public AsNameFunc(RowMeta srcRowMeta, Map<String, String> asName) {
		Field[] fields = srcRowMeta.getFields();
		String name = null;
		for (Field field : fields) {
			name = asName.get(field.getName());
			if (name != null) {
				field.setAlias(name);
				field.setName(name);
			}
		}
		rowMeta = new RowMeta(fields);
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		return rowX;
	}

}
