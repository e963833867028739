package kd.mpscmm.mscommon.business.strategy;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 不展开基础资料下级属性的字段选择策略：基础资料字段只生成自身节点。
 */
public class NoLowerAttrStategy extends DefaultSelectStrategy {

	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp basedataPro, boolean needBaseDataSubAttr) {
		// Whatever the caller asks, no sub-attribute nodes are built.
		return super.buildNode4BaseData(parentNode, basedataPro, false);
	}
}
