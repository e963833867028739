// Stand-in for the host platform: the primary keys a list is limited to.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
	private static final long serialVersionUID = 1L;
}
