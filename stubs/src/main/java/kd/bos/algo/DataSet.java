// Stand-in for the host platform: a table of rows with relational operations.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Operations return new data sets and leave this one as it was, except updateField, which
 * changes this set in place (the project's code ignores its result). Iterating with for-each
 * always reads every row; hasNext()/next() walk one cursor that copy() does not share.
 * Expressions (select items, filter/where, updateField) know fields by name, number and
 * 'string' literals, true/false/null, + - * / %, = == != <> < <= > >=, and/or/not, is [not]
 * null, [not] in (...), [not] like with % and _, and the functions listed in Expr.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	@Override
	Iterator<Row> iterator();

	/** Does nothing harmful: the rows stay readable. */
	@Override
	void close();

	DataSet copy();

	/** Comma-separated items, each an expression with an optional {@code as alias}. */
	DataSet select(String fields);

	DataSet select(String[] fields);

	DataSet filter(String expression);

	DataSet where(String expression);

	/** Items are field names with an optional {@code asc}/{@code desc}; nulls sort first. */
	DataSet orderBy(String[] fields);

	DataSet top(int count);

	/** Appends the rows of the other sets by column position; column counts must match. */
	DataSet union(DataSet... others);

	/** Sets each row's field to the expression's value, in place; returns this set. */
	DataSet updateField(String field, String expression);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet right);

	JoinDataSet join(DataSet right, JoinType type);
}
