// Stand-in for the host platform: one transaction scope on the in-memory database; closing it commits, or rolls back when marked.
package kd.bos.db.tx;

import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {
	final Savepoint savepoint;
	final boolean outer;
	final boolean joined;
	boolean rollback;

	TXHandle(Savepoint savepoint, boolean outer, boolean joined) {
		this.savepoint = savepoint;
		this.outer = outer;
		this.joined = joined;
	}

	public void markRollback() {
		rollback = true;
	}

	public boolean isRollback() {
		return rollback;
	}

	@Override
	public void close() {
		TX.end(this);
	}
}
