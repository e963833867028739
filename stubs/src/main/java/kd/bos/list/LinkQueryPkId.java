// Stand-in for the host platform: one primary key a list is limited to.
package kd.bos.list;

public class LinkQueryPkId {
	private final Object id;

	public LinkQueryPkId(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
