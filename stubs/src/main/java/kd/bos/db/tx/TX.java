// Stand-in for the host platform: transactions on the one H2 connection: the outermost scope commits or rolls back, inner requiresNew
// scopes are savepoints; commit listeners run after the outermost commit.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class TX {
	private static final Deque<TXHandle> SCOPES = new ArrayDeque<>();
	private static final List<CommitListener> LISTENERS = new ArrayList<>();

	public static synchronized TXHandle requiresNew() {
		return begin(false);
	}

	public static TXHandle requiresNew(String name) {
		return requiresNew();
	}

	public static synchronized TXHandle required() {
		return begin(true);
	}

	public static TXHandle required(String name) {
		return required();
	}

	/** Runs without a new scope: work inside belongs to the surrounding transaction, if any. */
	public static synchronized TXHandle notSupported() {
		TXHandle h = new TXHandle(null, false, true);
		SCOPES.push(h);
		return h;
	}

	public static synchronized boolean inTX() {
		return SCOPES.stream().anyMatch(h -> !h.joined || h.savepoint != null);
	}

	public static synchronized void addCommitListener(CommitListener listener) {
		LISTENERS.add(listener);
	}

	private static TXHandle begin(boolean join) {
		Connection c = Store.get().connection();
		try {
			if (!inTX()) {
				// the database commits on creating a table, so every table is made before a transaction starts
				Meta.loadAll();
				c.setAutoCommit(false);
				TXHandle h = new TXHandle(null, true, false);
				SCOPES.push(h);
				return h;
			}
			TXHandle h = join ? new TXHandle(null, false, true) : new TXHandle(c.setSavepoint(), false, false);
			SCOPES.push(h);
			return h;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized void end(TXHandle h) {
		SCOPES.remove(h);
		Connection c = Store.get().connection();
		try {
			if (h.outer) {
				List<CommitListener> listeners = new ArrayList<>(LISTENERS);
				LISTENERS.clear();
				if (h.rollback) {
					c.rollback();
				} else {
					c.commit();
				}
				c.setAutoCommit(true);
				for (CommitListener l : listeners) {
					if (h.rollback) {
						l.onRollbacked();
					} else {
						l.onCommitted();
					}
				}
			} else if (h.savepoint != null) {
				if (h.rollback) {
					c.rollback(h.savepoint);
				} else {
					c.releaseSavepoint(h.savepoint);
				}
			} else if (h.rollback && !SCOPES.isEmpty()) {
				SCOPES.peek().markRollback();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
