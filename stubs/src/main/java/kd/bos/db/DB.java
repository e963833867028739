// Stand-in for the host platform: runs the code's own SQL on the in-memory H2 database, values as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;
import kd.bos.stub.algo.MemDataSet;

public class DB {

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Meta.loadAll();
		Store.get().execute(sql, params == null ? new Object[0] : params);
		return true;
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		Meta.loadAll();
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = Store.get().execute(sql, params.get(i));
		}
		return counts;
	}

	/**
	 * The table name is ignored here, so every table draws from the same generator, where the
	 * platform generates ids for the named table.
	 */
	public static long genLongId(String table) {
		return Store.get().genLongId();
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	/** Column names are lower case, as the code reads them. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		Meta.loadAll();
		List<String> labels = new ArrayList<>();
		List<Object[]> rows = Store.get().select(labels, sql, params == null ? new Object[0] : params);
		Field[] fields = new Field[labels.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(labels.get(i).toLowerCase(), DataType.AnyType);
		}
		return new MemDataSet(new RowMeta(fields), rows);
	}
}
