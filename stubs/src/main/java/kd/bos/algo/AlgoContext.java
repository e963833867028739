// Stand-in for the host platform: a scope for data sets; closing it does nothing here.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

	@Override
	void close();
}
