/*
 * Builds ORM query filters that pick candidate target bills for write-off matching. It takes each
 * configured match condition and the source dimension values held in a DataTable. For material,
 * supplier and customer base data, values are compared through masterid rather than the row id.
 * specialFieldDeal rewrites the target key, isUseMasterid tests the source property, and
 * getDynamicOjbectId reads the masterid-based id from a loaded object. buildQueryFilter walks the
 * conditions in order and adds at most one filter per condition, or returns a lone empty filter as
 * soon as one condition cannot match.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 描述:核销匹配器匹配帮助类
 */

public class MatcherUtil {

	public static final Log log = LogFactory.getLog(MatcherUtil.class);

	/**
	 * <h2>处理特殊的基础资料类型</h2>
	 */
	public static String specialFieldDeal(IDataEntityProperty property) {
		// Only a base-data property referencing one of the six listed types gives
		// "<name>.masterid"; every other property gives null, which buildQueryFilter reads as
		// "keep the key unchanged".
		if (property instanceof BasedataProp) {
			String name = property.getName();
			IDataEntityType complexType = ((BasedataProp) property).getComplexType();
			String bdType = complexType.getName();
			switch (bdType) {
			case "bd_materialinventoryinfo":
			case "bd_materialpurchaseinfo":
			case "bd_materialsalinfo":
			case "bd_material":
			case "bd_supplier":
			case "bd_customer":
				return name + ".masterid";
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Tests the same six types as specialFieldDeal but only answers yes or no; buildQueryFilter
	 * applies it to the source property to decide whether targets holding 0 also match.
	 */
	public static boolean isUseMasterid(IDataEntityProperty property) {
		if (property instanceof BasedataProp) {
			IDataEntityType complexType = ((BasedataProp) property).getComplexType();
			String bdType = complexType.getName();
			switch (bdType) {
			case "bd_material":
			case "bd_materialinventoryinfo":
			case "bd_materialpurchaseinfo":
			case "bd_materialsalinfo":
			case "bd_supplier":
			case "bd_customer":
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * <h2>获取特殊字段的动态对象值</h2>
	 */
	public static Long getDynamicOjbectId(DynamicObject obj) {
		// Uses the object's own entity type, not a property type, so a loaded material gives the
		// id of its masterid reference while other objects give their own id.
		String bdType = obj.getDataEntityType().getName();
		switch (bdType) {
		case "bd_material":
		case "bd_materialinventoryinfo":
		case "bd_materialpurchaseinfo":
		case "bd_materialsalinfo":
		case "bd_supplier":
		case "bd_customer":
			return obj.getDynamicObject("masterid").getLong("id");
		default:
			break;
		}
		return obj.getLong("id");
	}

	/**
	 * <h2>构建查询条件</h2>
	 *
	 * @param matchConditionConfigs
	 * @param dataTable
	 * @param wfMainFieldId
	 * @return
	 */
	public static List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable dataTable,String wfMainFieldId) {
		List<QFilter> demosBillFilters = new ArrayList<>(16);

		for (MatchConditionConfig matchColumnConfig : matchConditionConfigs) {
			String srcBillFieldKey = matchColumnConfig.getSrcBillFieldKey();
			List<Object> dimValues = dataTable.getDimValues(srcBillFieldKey);
			String comparison = matchColumnConfig.getComparison();
			// 两边都允许空时，所有空类型都要分开匹配
			if (!matchColumnConfig.getEmptyEqual() && matchColumnConfig.checkAllEmptyValues(dimValues)) {
				return Collections.singletonList(CommonHelper.getEmptyFilter());
			}

			String targetBillFieldKey = matchColumnConfig.getTargetBillFieldKey();
			String specialField = specialFieldDeal(matchColumnConfig.getTgtPropType());
			if (specialField != null) {
				// The key is redirected to masterid, e.g. "billentry.material" with property name
				// "material" becomes "billentry.material.masterid", and a head field "material"
				// becomes "material.masterid".
				String[] split = targetBillFieldKey.split("\\.");
				// Only the first path segment is kept as the prefix, so a property named
				// "material" under "e.sub.material" becomes "e.material.masterid".
				if (split.length > 1) {
					targetBillFieldKey = split[0] + "." + specialField;
				} else {
					targetBillFieldKey = specialField;
				}
			}

			switch (comparison) {
			case "=":
				QFilter filter = null;
				// Here at least one value is empty: the configured empty values are added into the
				// list taken from the DataTable, and the HashSet below removes duplicates.
				if (matchColumnConfig.getEmptyEqual() && matchColumnConfig.checkEmptyValues(dimValues)) {
					// 两边都允许空，且存在空值时则可为空
					dimValues.addAll(matchColumnConfig.getEmptyValue());
					filter = new QFilter(targetBillFieldKey, "in", new HashSet<>(dimValues));
					if (isUseMasterid(matchColumnConfig.getSrcPropType())) {
						// These checks use the original key, not the masterid key; for example,
						// dims holding only 0L give "material = 0", while mixed values give
						// "material.masterid in (...) or material = 0".
						if (dimValues.size() == 1 && dimValues.contains(0L)) {
							filter = new QFilter(matchColumnConfig.getTargetBillFieldKey(), "=", 0L);
						} else {
							filter.or(matchColumnConfig.getTargetBillFieldKey(), "=", 0L);
						}
					}
				} else {
					filter = new QFilter(targetBillFieldKey, "in", new HashSet<>(dimValues));
				}

				demosBillFilters.add(filter);

				break;
			case ">=":
			case ">":
				// The first value after sorting with CommonComparator becomes the bound, so
				// dimValues must not be empty here or get(0) throws.
				dimValues.sort(CommonComparator.getInstance());
				demosBillFilters.add(new QFilter(targetBillFieldKey, comparison, dimValues.get(0)));
				break;
			case "<=":
			case "<":
				dimValues.sort(CommonComparator.getInstance());
				// The last value after sorting becomes the upper bound; an empty list would throw
				// here too.
				demosBillFilters
						.add(new QFilter(targetBillFieldKey, comparison, dimValues.get(dimValues.size() - 1)));
				break;
			case "!=":
				// With zero or several source values a "!=" condition adds no filter.
				if (dimValues.size() == 1) {
					demosBillFilters.add(new QFilter(targetBillFieldKey, "!=", dimValues.get(0)));
				}
				break;
			// Any other operator adds nothing for this condition.
			default:
				break;
			}
		}
		return demosBillFilters;
	}

}
