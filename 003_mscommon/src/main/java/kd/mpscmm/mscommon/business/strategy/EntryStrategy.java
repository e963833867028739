/*
 * Adds no field nodes of its own. Both node builders do nothing and base data building returns
 * null, so MetaHelper yields just the root with entry and sub-entry nodes. Entries whose class is
 * exactly LinkEntryType are left out.
 */
package kd.mpscmm.mscommon.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class EntryStrategy implements IColsSelectStrategy {

	@Override
	public boolean filterEntryPro(EntryType pro) {
		if (pro.getClass().equals(LinkEntryType.class))
			return false;
		return true;
	}

	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
	}

	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		return null;
	}

}
