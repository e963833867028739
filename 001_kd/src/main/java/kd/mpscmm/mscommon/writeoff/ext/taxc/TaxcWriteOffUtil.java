/*
 * Shared helpers for export-tax write-off. They cover a map from write-off mode to record type, a
 * conversion rate from an invoice unit to an export declaration unit, and the quantity field that
 * goes with a declaration unit field. getTypeSourceNumCol chains loadSingle,
 * CktsThreeBillWriteOffStrategy.getSourceUnitCol and getSourceNumCol, so a write-off type id
 * resolves directly to a quantity field. Both maps are filled in the static initializer.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 出口退税核销公共方法：核销方式、单位换算率、出口报关单单位对应的数量字段
 */
public class TaxcWriteOffUtil {

	/**
	 * 核销模式 → 核销记录的核销方式（type）：1-自动核销，2、3-手工核销
	 */
	public static final Map<String, String> WF_MODEL_MAP = new HashMap<>(4);

	/**
	 * 出口报关单明细的单位字段 → 同一口径的数量字段：税务核算、申报、法定第一、法定第二计量单位
	 */
	private static final Map<String, String> UNIT_NUM_COL_MAP = new HashMap<>(8);

	static {
		WF_MODEL_MAP.put("1", "auto");
		WF_MODEL_MAP.put("2", "manual");
		WF_MODEL_MAP.put("3", "manual");

		UNIT_NUM_COL_MAP.put("swhsdw", "swhssl");
		UNIT_NUM_COL_MAP.put("sbdw", "sbsl");
		UNIT_NUM_COL_MAP.put("fddw1", "fdsl1");
		UNIT_NUM_COL_MAP.put("fddw2", "fdsl2");
	}

	/**
	 * 发票单位到出口报关单单位的换算率：发票数量 × 换算率 = 出口报关单单位数量
	 * 同名单位为1；否则按通用单位换算（bd_measureunitconv，不区分物料）在发票单位名称对应的计量单位与出口单位间换算，
	 * 正向取 分子/分母，反向取 分母/分子。结果由调用方按单位对缓存
	 *
	 * @param invoiceUnitName 发票上的单位名称
	 * @param exportUnitName  出口报关单单位名称
	 * @param exportUnitId    出口报关单单位ID
	 * @return 换算率，无法换算时为null
	 */
	public static BigDecimal getUnitRateFromCache(String invoiceUnitName, String exportUnitName, Long exportUnitId) {
		// Without an invoice unit name or an export unit id there is nothing to look up, so the
		// result is null.
		if (StringUtils.isEmpty(invoiceUnitName) || exportUnitId == null) {
			return null;
		}
		// Identical names return 1 before any query runs.
		if (invoiceUnitName.equals(exportUnitName)) {
			return BigDecimal.ONE;
		}
		// Several measure units can share a name, so every id with that name is collected and
		// tried.
		List<Long> invoiceUnitIds = QueryServiceHelper.query("bd_measureunits", "id", new QFilter("name", "=", invoiceUnitName).toArray())
				.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		if (invoiceUnitIds.isEmpty()) {
			return null;
		}
		// If one of the same-named units is the export unit itself, no conversion is needed.
		if (invoiceUnitIds.contains(exportUnitId)) {
			return BigDecimal.ONE;
		}
		// forward matches rows converting from an invoice unit to the export unit, and backward
		// matches the reverse direction. generic then keeps only enabled rows with no material.
		QFilter forward = new QFilter("srcunit", "in", invoiceUnitIds).and("desunit", "=", exportUnitId);
		QFilter backward = new QFilter("srcunit", "=", exportUnitId).and("desunit", "in", invoiceUnitIds);
		QFilter generic = new QFilter("material", "is null", null).and("enable", "=", true);
		DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv", "srcunit,desunit,numerator,denominator",
				new QFilter[] { forward.or(backward), generic });
		for (DynamicObject conv : convs) {
			BigDecimal numerator = conv.getBigDecimal("numerator");
			BigDecimal denominator = conv.getBigDecimal("denominator");
			// Rows with a zero numerator or denominator are skipped, so divide never receives
			// zero.
			if (numerator.signum() == 0 || denominator.signum() == 0) {
				continue;
			}
			// The first usable row decides the rate, and the query sets no order. Example:
			// numerator 12 and denominator 1 give 12.0000000000 on a forward row and 0.0833333333
			// on a backward row, at 10 places with HALF_UP rounding.
			boolean isForward = conv.getLong("desunit") == exportUnitId;
			return isForward ? numerator.divide(denominator, 10, RoundingMode.HALF_UP) : denominator.divide(numerator, 10, RoundingMode.HALF_UP);
		}
		return null;
	}

	/**
	 * 按主键加载单据（走缓存）
	 */
	public static DynamicObject loadSingle(Object pk, String entity) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
	}

	/**
	 * 出口报关单单位字段对应的数量字段（明细字段标识）
	 *
	 * @param sourceUnitCol 单位字段，可带分录前缀，如 entryentity.swhsdw
	 * @return 数量字段，如 swhssl
	 */
	public static String getSourceNumCol(String sourceUnitCol) {
		// Splits on a literal dot and maps the last segment. For example, entryentity.swhsdw
		// becomes swhsdw, which maps to swhssl. A key without a dot is used whole.
		String[] split = sourceUnitCol.split("\\.");
		String numCol = UNIT_NUM_COL_MAP.get(split[split.length - 1]);
		// An unmapped unit field throws KDBizException, with the field name inserted exactly as
		// passed.
		if (numCol == null) {
			throw new KDBizException(ResManager.loadKDString("出口报关单单位字段{0}没有对应的数量字段。", "TaxcWriteOffUtil_0",
					"mpscmm-mscommon-writeoff", sourceUnitCol));
		}
		return numCol;
	}

	/**
	 * 核销类型映射中出口报关单单位（目标列为entry.unit）对应的数量字段，即该类型核销的报关单数量
	 *
	 * @param typeId 核销类型
	 * @return 数量字段，如 swhssl
	 */
	public static String getTypeSourceNumCol(Object typeId) {
		// Loads the write-off type from cache, finds its export declaration unit column, and maps
		// that column to its quantity field. An unmapped column throws the same exception as
		// getSourceNumCol.
		return getSourceNumCol(CktsThreeBillWriteOffStrategy.getSourceUnitCol(loadSingle(typeId, "msmod_writeofftype")));
	}
}
