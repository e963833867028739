// Stand-in for the host platform: turns a filter condition of an entity into a filter expression, a readable text and a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition.FilterRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Uses only rows that have a field name, and serves two outputs from them. buildFilterScript
 * writes each row with its brackets and joins it to the next by that row's own logic. It quotes
 * text values unless the field's type, or the key of a base data field, is numeric. buildFilter
 * turns brackets and and/or into a list of and-groups, with and binding tighter than or, and
 * builds the QFilter as an or of ands: rows A and (B or C) give (A and B) or (A and C). A bracket
 * left open or closed too often throws IllegalArgumentException, and no rows leave the filter
 * null.
 */
public class FilterBuilder {
	private static final Map<String, String> WORDS = Map.ofEntries(Map.entry("=", "等于"), Map.entry("!=", "不等于"),
			Map.entry("<>", "不等于"), Map.entry(">", "大于"), Map.entry(">=", "大于或等于"), Map.entry("<", "小于"),
			Map.entry("<=", "小于或等于"), Map.entry("in", "属于"), Map.entry("not in", "不属于"), Map.entry("like", "包含"),
			Map.entry("is null", "为空"), Map.entry("is not null", "不为空"), Map.entry("and", "并且"), Map.entry("or", "或者"));
	private final MainEntityType type;
	private final FilterCondition condition;
	private UserService userService;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.type = type;
		this.condition = condition;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/** Builds the QFilter of the rows (brackets and and/or kept); the flag of the platform makes no difference here. */
	public void buildFilter(boolean flag) {
		List<FilterRow> rows = rows();
		if (rows.isEmpty()) {
			qFilter = null;
			return;
		}
		int[] pos = { 0 };
		List<Object> tokens = tokens(rows);
		List<List<FilterRow>> any = or(tokens, pos);
		if (pos[0] != tokens.size()) {
			throw new IllegalArgumentException("Unbalanced brackets in filter condition");
		}
		QFilter result = null;
		for (List<FilterRow> all : any) {
			QFilter q = null;
			for (FilterRow row : all) {
				q = q == null ? qFilter(row) : q.and(qFilter(row));
			}
			result = result == null ? q : result.or(q);
		}
		qFilter = result;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/**
	 * [0] the filter as an expression over field keys, e.g. "billno = 'A1' and (billentry.qty > 10 or customer.number in ('C1', 'C2'))";
	 * [1] the same with the fields' display names and words, e.g. "单据编号 等于 A1 并且 (明细.数量 大于 10 或者 客户.编码 属于 C1, C2)".
	 */
	public String[] buildFilterScript() {
		StringBuilder expr = new StringBuilder();
		StringBuilder text = new StringBuilder();
		List<FilterRow> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			FilterRow row = rows.get(i);
			String cp = compare(row);
			String left = brackets(row.getLeftBracket(), '(');
			String right = brackets(row.getRightBracket(), ')');
			expr.append(left).append(row.getFieldName()).append(' ').append(cp);
			text.append(left).append(displayName(row.getFieldName())).append(' ').append(WORDS.getOrDefault(cp, cp));
			if (!cp.endsWith("null")) {
				List<Object> values = values(row);
				List<String> literals = new ArrayList<>();
				List<String> shown = new ArrayList<>();
				for (Object v : values) {
					literals.add(literal(row.getFieldName(), v));
					shown.add(String.valueOf(v));
				}
				expr.append(' ').append(cp.endsWith("in") ? "(" + String.join(", ", literals) + ")" : literals.isEmpty() ? "null" : literals.get(0));
				text.append(' ').append(String.join(", ", shown));
			}
			expr.append(right);
			text.append(right);
			if (i < rows.size() - 1) {
				String logic = logic(row);
				expr.append(' ').append(logic).append(' ');
				text.append(' ').append(WORDS.get(logic)).append(' ');
			}
		}
		return new String[] { expr.toString(), text.toString() };
	}

	private List<FilterRow> rows() {
		List<FilterRow> rows = new ArrayList<>();
		if (condition != null && condition.getFilterRow() != null) {
			for (FilterRow row : condition.getFilterRow()) {
				if (row != null && row.getFieldName() != null && !row.getFieldName().trim().isEmpty()) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static String compare(FilterRow row) {
		String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		return "==".equals(cp) ? "=" : cp;
	}

	private static String logic(FilterRow row) {
		return "or".equalsIgnoreCase(row.getLogic() == null ? "" : row.getLogic().trim()) ? "or" : "and";
	}

	private static String brackets(String s, char c) {
		return s == null ? "" : s.replaceAll("[^" + (c == '(' ? "(" : ")") + "]", "");
	}

	/** The row's values: a list as given, a text split at commas for in / not in, else the one value. */
	private static List<Object> values(FilterRow row) {
		Object v = row.getValue();
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		List<Object> one = new ArrayList<>();
		if (v instanceof String && compare(row).endsWith("in")) {
			for (String s : ((String) v).split(",")) {
				one.add(s.trim());
			}
		} else if (v != null) {
			one.add(v);
		}
		return one;
	}

	private QFilter qFilter(FilterRow row) {
		String cp = compare(row);
		List<Object> values = values(row);
		Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
		return new QFilter(row.getFieldName(), cp, value);
	}

	/** A number or boolean as it is, a text quoted, unless the field holds numbers and the text is one. */
	private String literal(String key, Object v) {
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		String s = String.valueOf(v);
		if (isNumeric(key) && s.matches("-?\\d+(\\.\\d+)?")) {
			return s;
		}
		return "'" + s.replace("'", "''") + "'";
	}

	private boolean isNumeric(String key) {
		IDataEntityProperty p = type == null ? null : RowDataModel.findProperty(type, key);
		if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
			p = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()).getPrimaryKey();
		}
		return p != null && Number.class.isAssignableFrom(p.getPropertyType());
	}

	/** The display names along a dotted key, joined with "."; a segment not found keeps its key. */
	private String displayName(String key) {
		List<String> names = new ArrayList<>();
		EntityType current = type;
		for (String name : key.split("\\.")) {
			IDataEntityProperty p = current == null ? null : current.findProperty(name);
			names.add(p == null || p.getDisplayName() == null || p.getDisplayName().getLocaleValue() == null ? name : p.getDisplayName().getLocaleValue());
			if (p instanceof EntryProp) {
				current = ((EntryProp) p).getItemType();
			} else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
				current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
			} else {
				current = null;
			}
		}
		return String.join(".", names);
	}

	// ---- the rows as and/or of brackets, turned into an or of and-lists

	private static List<Object> tokens(List<FilterRow> rows) {
		List<Object> tokens = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			FilterRow row = rows.get(i);
			for (int k = brackets(row.getLeftBracket(), '(').length(); k > 0; k--) {
				tokens.add("(");
			}
			tokens.add(row);
			for (int k = brackets(row.getRightBracket(), ')').length(); k > 0; k--) {
				tokens.add(")");
			}
			if (i < rows.size() - 1) {
				tokens.add(logic(row));
			}
		}
		return tokens;
	}

	private static List<List<FilterRow>> or(List<Object> tokens, int[] pos) {
		List<List<FilterRow>> result = and(tokens, pos);
		while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
			pos[0]++;
			result.addAll(and(tokens, pos));
		}
		return result;
	}

	private static List<List<FilterRow>> and(List<Object> tokens, int[] pos) {
		List<List<FilterRow>> result = atom(tokens, pos);
		while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
			pos[0]++;
			List<List<FilterRow>> next = atom(tokens, pos);
			List<List<FilterRow>> product = new ArrayList<>();
			for (List<FilterRow> a : result) {
				for (List<FilterRow> b : next) {
					List<FilterRow> all = new ArrayList<>(a);
					all.addAll(b);
					product.add(all);
				}
			}
			result = product;
		}
		return result;
	}

	private static List<List<FilterRow>> atom(List<Object> tokens, int[] pos) {
		if (pos[0] >= tokens.size()) {
			throw new IllegalArgumentException("Unbalanced brackets in filter condition");
		}
		Object t = tokens.get(pos[0]++);
		if ("(".equals(t)) {
			List<List<FilterRow>> inner = or(tokens, pos);
			if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]++))) {
				throw new IllegalArgumentException("Unbalanced brackets in filter condition");
			}
			return inner;
		}
		if (!(t instanceof FilterRow)) {
			throw new IllegalArgumentException("Unexpected '" + t + "' in filter condition");
		}
		List<List<FilterRow>> one = new ArrayList<>();
		one.add(new ArrayList<>(List.of((FilterRow) t)));
		return one;
	}
}
