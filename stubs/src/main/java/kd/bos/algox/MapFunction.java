// Stand-in for the host platform: a row-by-row transform of a distributed data set.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract RowX map(RowX row);

	public abstract RowMeta getResultRowMeta();
}
