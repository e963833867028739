/*
 * Runs the report transforms and functions on a four-row in-memory stock data set and checks the
 * result schemas, the row contents and the values left in the "bos" AppCache. Each test builds
 * fresh input through data(), and rows() flattens a result into lists so expected rows can be
 * compared by content.
 */
package kd.bplat.scmc.report.core.transform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.entity.cache.AppCache;
import kd.bos.stub.algo.MemDataSetX;
import kd.bplat.scmc.report.core.transform.func.AsNameFunc;
import kd.bplat.scmc.report.core.transform.func.LimitDataCount;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;

/**
 * The report transforms on a small stock data set: org, material, qty, amount, closed.
 */
class TransformTest {

	private static final RowMeta META = new RowMeta(new Field[] { new Field("org", DataType.StringType), new Field("material", DataType.StringType),
			new Field("qty", DataType.BigDecimalType), new Field("amount", DataType.BigDecimalType), new Field("closed", DataType.BooleanType) });

	private static DataSetX data() {
		return new MemDataSetX(META, List.of(new Object[] { "O1", "M1", new BigDecimal("2"), new BigDecimal("20"), true },
				new Object[] { "O1", "M2", new BigDecimal("3"), null, false }, new Object[] { "O2", "M1", new BigDecimal("5"), new BigDecimal("50"), null },
				new Object[] { "O1", "M1", new BigDecimal("1"), new BigDecimal("10"), false }));
	}

	private static List<List<Object>> rows(DataSetX ds) {
		// Arrays are turned into lists because arrays compare by identity; Arrays.asList also
		// allows null cells, which List.of rejects, so expectations that hold a null use it. The
		// cast only works for results that are MemDataSetX.
		return ((MemDataSetX) ds).rows().stream().map(Arrays::asList).toList();
	}

	@Test
	void bool2StrTurnsTheChosenBooleanColumnsIntoText() {
		// A null column set converts every boolean column, here only "closed", and its null cell
		// stays null.
		DataSetX all = new Bool2StrTransform(null).doTransform(data());
		assertEquals(DataType.StringType, all.getRowMeta().getField("closed").getDataType());
		assertEquals(Arrays.asList("true", "false", null, "false"), rows(all).stream().map(r -> r.get(4)).toList());

		DataSetX src = data();
		// An empty set, or one that names only a non-boolean column, leaves nothing to convert, so
		// the input instance comes back.
		assertSame(src, new Bool2StrTransform(Set.of()).doTransform(src));
		assertSame(src, new Bool2StrTransform(Set.of("qty")).doTransform(src));
	}

	@Test
	void groupSumsEveryQuantityColumnPerKey() {
		DataSetX grouped = new GroupTransform(new GroupPlan(List.of("org", "material"), List.of("qty", "amount"))).doTransform(data());

		// O1/M1 sums to 2+1=3 and 20+10=30; O1/M2 has only a null amount, so its sum stays null.
		assertEquals(List.of(List.of("O1", "M1", new BigDecimal("3"), new BigDecimal("30")), Arrays.asList("O1", "M2", new BigDecimal("3"), null),
				List.of("O2", "M1", new BigDecimal("5"), new BigDecimal("50"))), rows(grouped));
		DataSetX src = data();
		// With no sum columns the grouping is not applied and the same data set is returned.
		assertSame(src, new GroupTransform(new GroupPlan(List.of("org"), List.of())).doTransform(src));
	}

	@Test
	void rowSumAddsSubtotalsAndATotalOverPlainRows() {
		RowSumPlan subtotal = new RowSumPlan("subtotal", List.of("org"), List.of("qty", "amount"));
		RowSumPlan total = new RowSumPlan("total", null, List.of("qty"));
		total.setAsynQueryKey("rpt-total");

		List<List<Object>> rows = rows(new RowSumTransform(List.of(subtotal, total)).doTransform(data()));

		// The O1 rows are gathered before their subtotal even though the third input row is O2,
		// and each plain row is tagged "0" in the extra column at index 5.
		assertEquals(List.of("0", "0", "0", "subtotal", "0", "subtotal", "total"), rows.stream().map(r -> r.get(5)).toList());
		// O1 subtotal: qty 2+3+1=6, amount 20+10=30 with the null skipped, and null in the columns
		// that are not grouped.
		assertEquals(Arrays.asList("O1", null, new BigDecimal("6"), new BigDecimal("30"), null, "subtotal"), rows.get(3));
		assertEquals(new BigDecimal("11"), rows.get(6).get(2));
		assertNull(rows.get(6).get(0));
		// Because setAsynQueryKey was given a key, the total's qty sum 2+3+5+1=11 is also stored
		// as JSON under that key.
		assertEquals("{\"qty\":11}", AppCache.get("bos").get("rpt-total", String.class));
	}

	@Test
	void limitKeepsTheFirstRowsAndLeavesTheMessageAndCount() {
		List<List<Object>> rows = rows(data().reduceGroup(new LimitDataCount(META, 3, "rpt-limit")));

		assertEquals(3, rows.size());
		assertEquals("查询结果超出了页面显示上限值3，请使用导出功能。", AppCache.get("bos").get("rpt-limit", String.class));
		// Four rows against a limit of three keeps three rows, and the full input count is stored
		// under the key with "_count" appended.
		assertEquals(4, AppCache.get("bos").get("rpt-limit_count", Integer.class));

		// Four rows against a limit of four is not over the limit, so no message is stored.
		rows(data().reduceGroup(new LimitDataCount(META, 4, "rpt-nolimit")));
		assertNull(AppCache.get("bos").get("rpt-nolimit", String.class));
	}

	@Test
	void asNameRenamesColumnsAndKeepsTheRows() {
		// Only org and qty are renamed; field positions and the values in every row stay as they
		// were.
		DataSetX renamed = data().map(new AsNameFunc(META, Map.of("qty", "f_qty", "org", "f_org")));

		assertArrayEquals(new String[] { "f_org", "material", "f_qty", "amount", "closed" }, renamed.getRowMeta().getFieldNames());
		assertEquals(rows(data()), rows(renamed));
	}
}
