// Stand-in for the host platform: parses and evaluates the expression strings of data sets.
package kd.bos.stub.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grammar: or / and / not / comparison (= == != <> < <= > >=, is [not] null, [not] in (..),
 * [not] like) / + - / * / % / unary minus / literal, field name (letters, digits, _ and .),
 * function call, parentheses. Comparisons with null are false. Integer + - * % stay Long,
 * anything else (and every /) is BigDecimal; + joins text when a side is a String. Functions: abs,
 * round(x[,scale]), long, int, integer, bigdecimal, decimal, double, string, str, boolean,
 * upper, lower, trim, len, length, substr/substring(s, from1[, len]), concat, ifnull, nvl,
 * coalesce, iif/if(cond, a, b), to_date(text[, pattern]).
 */
public final class Expr {

	/** A compiled expression, evaluated against a resolver from field name to value. */
	public interface Node {
		Object eval(Function<String, Object> vars);
	}

	private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)\\s*$");
	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][\\w.]*");

	private final List<String> toks = new ArrayList<>();
	private int pos;

	private Expr(String text) {
		tokenize(text);
	}

	public static Node parse(String text) {
		Expr p = new Expr(text);
		Node n = p.or();
		if (p.pos < p.toks.size()) {
			throw new IllegalArgumentException("Unexpected '" + p.toks.get(p.pos) + "' in expression: " + text);
		}
		return n;
	}

	public static boolean isIdent(String text) {
		return IDENT.matcher(text.trim()).matches() && !isKeyword(text.trim());
	}

	/** The field names an expression reads, each once, in order of first use. */
	public static List<String> fieldNames(String text) {
		return names(text, false);
	}

	/** The functions an expression calls, as written, each once, in order of first use. */
	public static List<String> functionNames(String text) {
		return names(text, true);
	}

	private static List<String> names(String text, boolean functions) {
		Expr p = new Expr(text);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < p.toks.size(); i++) {
			String t = p.toks.get(i);
			boolean call = i + 1 < p.toks.size() && p.toks.get(i + 1).equals("(");
			if (IDENT.matcher(t).matches() && !isKeyword(t) && call == functions && !out.contains(t)) {
				out.add(t);
			}
		}
		return out;
	}

	/** Splits a select item into {expression, alias}; the alias is null when none is given. */
	public static String[] splitAlias(String item) {
		Matcher m = ALIAS.matcher(item.trim());
		return m.matches() ? new String[] { m.group(1).trim(), m.group(2) } : new String[] { item.trim(), null };
	}

	/** Splits a comma list at top level (not inside parentheses or quotes). */
	public static List<String> splitList(String text) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		char quote = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				quote = c == quote ? 0 : quote;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				out.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!text.substring(start).isBlank()) {
			out.add(text.substring(start).trim());
		}
		return out;
	}

	private static boolean isKeyword(String w) {
		return switch (w.toLowerCase(Locale.ROOT)) {
			case "and", "or", "not", "is", "null", "in", "like", "true", "false" -> true;
			default -> false;
		};
	}

	private void tokenize(String s) {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'' || c == '"') {
				StringBuilder sb = new StringBuilder().append('\'');
				while (true) {
					if (j >= s.length()) {
						throw new IllegalArgumentException("Unclosed string in expression: " + s);
					}
					if (s.charAt(j) == c) {
						if (j + 1 < s.length() && s.charAt(j + 1) == c) {
							sb.append(c);
							j += 2;
							continue;
						}
						break;
					}
					sb.append(s.charAt(j++));
				}
				toks.add(sb.toString());
				i = j + 1;
				continue;
			}
			if (Character.isDigit(c) || (c == '.' && j < s.length() && Character.isDigit(s.charAt(j)))) {
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
					j++;
				}
			} else if (j < s.length() && List.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(s.substring(i, j + 1))) {
				j++;
			} else if ("+-*/%=<>!(),".indexOf(c) < 0) {
				throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
			}
			toks.add(s.substring(i, j));
			i = j;
		}
	}

	private String peek() {
		return pos < toks.size() ? toks.get(pos) : "";
	}

	private boolean accept(String... words) {
		for (String w : words) {
			if (peek().equalsIgnoreCase(w)) {
				pos++;
				return true;
			}
		}
		return false;
	}

	private void expect(String w) {
		if (!accept(w)) {
			throw new IllegalArgumentException("Expected '" + w + "' but found '" + peek() + "' in " + toks);
		}
	}

	private Node or() {
		Node l = and();
		while (accept("or", "||")) {
			Node a = l, b = and();
			l = v -> truth(a.eval(v)) || truth(b.eval(v));
		}
		return l;
	}

	private Node and() {
		Node l = not();
		while (accept("and", "&&")) {
			Node a = l, b = not();
			l = v -> truth(a.eval(v)) && truth(b.eval(v));
		}
		return l;
	}

	private Node not() {
		if (accept("not", "!")) {
			Node a = not();
			return v -> !truth(a.eval(v));
		}
		return comparison();
	}

	private Node comparison() {
		Node l = additive();
		String op = peek();
		if (List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(op)) {
			pos++;
			Node r = additive();
			return v -> compareOp(op, l.eval(v), r.eval(v));
		}
		if (accept("is")) {
			boolean neg = accept("not");
			expect("null");
			return v -> (l.eval(v) == null) != neg;
		}
		boolean neg = accept("not");
		if (accept("in")) {
			expect("(");
			List<Node> items = new ArrayList<>();
			do {
				items.add(or());
			} while (accept(","));
			expect(")");
			return v -> {
				Object x = l.eval(v);
				if (x == null) {
					return false;
				}
				for (Node n : items) {
					if (Conv.eq(x, n.eval(v))) {
						return !neg;
					}
				}
				return neg;
			};
		}
		if (accept("like")) {
			Node r = additive();
			return v -> {
				Object x = l.eval(v), p = r.eval(v);
				return x != null && p != null && like(Conv.toStr(x), Conv.toStr(p)) != neg;
			};
		}
		if (neg) {
			throw new IllegalArgumentException("Expected 'in' or 'like' after 'not' in " + toks);
		}
		return l;
	}

	private Node additive() {
		Node l = multiplicative();
		while (peek().equals("+") || peek().equals("-")) {
			String op = toks.get(pos++);
			Node a = l, b = multiplicative();
			l = v -> arith(op, a.eval(v), b.eval(v));
		}
		return l;
	}

	private Node multiplicative() {
		Node l = unary();
		while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
			String op = toks.get(pos++);
			Node a = l, b = unary();
			l = v -> arith(op, a.eval(v), b.eval(v));
		}
		return l;
	}

	private Node unary() {
		if (accept("-")) {
			Node a = unary();
			return v -> arith("-", 0L, a.eval(v));
		}
		accept("+");
		return primary();
	}

	private Node primary() {
		String t = peek();
		if (t.isEmpty()) {
			throw new IllegalArgumentException("Unexpected end of expression " + toks);
		}
		pos++;
		if (t.equals("(")) {
			Node n = or();
			expect(")");
			return n;
		}
		if (t.startsWith("'")) {
			String s = t.substring(1);
			return v -> s;
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
			Object num;
			if (t.contains(".")) {
				num = new BigDecimal(t);
			} else {
				long l = Long.parseLong(t);
				num = l == (int) l ? (Object) (int) l : (Object) l;
			}
			return v -> num;
		}
		if (t.equalsIgnoreCase("null") || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
			Object c = t.equalsIgnoreCase("null") ? null : Boolean.valueOf(t.toLowerCase(Locale.ROOT));
			return v -> c;
		}
		if (!IDENT.matcher(t).matches() || isKeyword(t)) {
			throw new IllegalArgumentException("Unexpected '" + t + "' in expression " + toks);
		}
		if (accept("(")) {
			List<Node> args = new ArrayList<>();
			if (!accept(")")) {
				do {
					args.add(or());
				} while (accept(","));
				expect(")");
			}
			String fn = t.toLowerCase(Locale.ROOT);
			return v -> call(fn, args, v);
		}
		return v -> v.apply(t);
	}

	private static boolean truth(Object o) {
		return Boolean.TRUE.equals(Conv.toBoolean(o));
	}

	private static boolean compareOp(String op, Object a, Object b) {
		if (a == null || b == null) {
			return false;
		}
		int c = Conv.compare(a, b);
		return switch (op) {
			case "=", "==" -> Conv.eq(a, b);
			case "!=", "<>" -> !Conv.eq(a, b);
			case "<" -> c < 0;
			case "<=" -> c <= 0;
			case ">" -> c > 0;
			default -> c >= 0;
		};
	}

	private static boolean integral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
	}

	private static Object arith(String op, Object a, Object b) {
		if (op.equals("+") && (a instanceof String || b instanceof String)) {
			return (a == null ? "" : Conv.toStr(a)) + (b == null ? "" : Conv.toStr(b));
		}
		if (a == null || b == null) {
			return null;
		}
		if (integral(a) && integral(b) && !op.equals("/")) {
			long x = ((Number) a).longValue(), y = ((Number) b).longValue();
			return switch (op) {
				case "+" -> x + y;
				case "-" -> x - y;
				case "*" -> x * y;
				default -> x % y;
			};
		}
		BigDecimal x = Conv.toBigDecimal(a), y = Conv.toBigDecimal(b);
		return switch (op) {
			case "+" -> x.add(y);
			case "-" -> x.subtract(y);
			case "*" -> x.multiply(y);
			case "/" -> x.divide(y, MathContext.DECIMAL128);
			default -> x.remainder(y);
		};
	}

	private static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
	}

	private static Date parseDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date of pattern " + pattern + ": " + text);
		}
	}

	private static Object call(String fn, List<Node> args, Function<String, Object> v) {
		if (fn.equals("iif") || fn.equals("if")) {
			return truth(args.get(0).eval(v)) ? args.get(1).eval(v) : args.get(2).eval(v);
		}
		List<Object> a = new ArrayList<>();
		for (Node n : args) {
			a.add(n.eval(v));
		}
		Object x = a.isEmpty() ? null : a.get(0);
		switch (fn) {
			case "ifnull", "nvl", "coalesce":
				for (Object o : a) {
					if (o != null) {
						return o;
					}
				}
				return null;
			case "concat":
				StringBuilder sb = new StringBuilder();
				a.forEach(o -> sb.append(o == null ? "" : Conv.toStr(o)));
				return sb.toString();
			default:
		}
		if (x == null) {
			return null;
		}
		return switch (fn) {
			case "abs" -> x instanceof Long || x instanceof Integer ? (Object) Math.abs(((Number) x).longValue()) : Conv.toBigDecimal(x).abs();
			case "round" -> Conv.toBigDecimal(x).setScale(a.size() > 1 ? Conv.toInteger(a.get(1)) : 0, RoundingMode.HALF_UP);
			case "long" -> Conv.toLong(x);
			case "int", "integer" -> Conv.toInteger(x);
			case "bigdecimal", "decimal" -> Conv.toBigDecimal(x);
			case "double" -> Conv.toDouble(x);
			case "string", "str" -> Conv.toStr(x);
			case "boolean" -> Conv.toBoolean(x);
			case "to_date" -> a.size() > 1 ? parseDate(Conv.toStr(x), Conv.toStr(a.get(1))) : Conv.toDate(x);
			case "upper" -> Conv.toStr(x).toUpperCase(Locale.ROOT);
			case "lower" -> Conv.toStr(x).toLowerCase(Locale.ROOT);
			case "trim" -> Conv.toStr(x).trim();
			case "len", "length" -> Conv.toStr(x).length();
			case "substr", "substring" -> {
				String s = Conv.toStr(x);
				int from = Math.max(0, Math.min(s.length(), Conv.toInteger(a.get(1)) - 1));
				int to = a.size() > 2 ? Math.min(s.length(), from + Conv.toInteger(a.get(2))) : s.length();
				yield s.substring(from, Math.max(from, to));
			}
			default -> throw new IllegalArgumentException("Unknown function in expression: " + fn);
		};
	}
}
