package kd.mpscmm.mscommon.business.strategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 排除指定字段的字段选择策略，例如排除已经映射过的目标字段。
 * <p>
 * Built on SimpleStrategy, so link entries and base-data sub-attributes are not listed. Fields
 * are matched by property name (the last segment of a key such as "billentry.material"), so the
 * same name is left out in every entry.
 */
public class FilterStrategy extends SimpleStrategy {

	/**
	 * 需要排除的字段标识
	 */
	private final Set<String> excludedFieldKeys;

	public FilterStrategy(List<String> excludedFieldKeys) {
		this.excludedFieldKeys = excludedFieldKeys == null ? new HashSet<String>() : new HashSet<String>(excludedFieldKeys);
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		return !excludedFieldKeys.contains(pro.getName());
	}
}
