// Stand-in for the host platform: told when the outermost transaction ends.
package kd.bos.db.tx;

public interface CommitListener {
	void onCommitted();

	default void onRollbacked() {
	}
}
