package kd.mpscmm.mscommon.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IColsSelectStrategy {

	/**
	 * 不需要的字段立即过滤
	 * 
	 * @param pro
	 * @return
	 */
	default boolean fixedFilter(IDataEntityProperty pro) {
		// Returns false for multi-select base-data fields, which marks them for exclusion; every
		// other field passes.
		return !(pro instanceof MulBasedataProp);
	}

	/**
	 * 是否需要过滤这个基础资料字段的子属性
	 * 
	 * @param pro
	 */
	default boolean filterBaseDataPro(BasedataProp pro) {
		return true;
	}

	/**
	 * 是否需要过滤这个单据体字段
	 * 
	 * @param pro
	 */
	default boolean filterEntryPro(EntryType pro) {
		// True means keep. MetaHelper skips an entry and all of its fields when this returns
		// false.
		return true;
	}

	default boolean filterPro(IDataEntityProperty pro) {
		return true;
	}

	/**
	 * 基础资料，需要包含的必要的属性
	 * 
	 * @param baseDataNo
	 * @return
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo) {
		// The default is null, so callers of this overload must handle a missing set.
		return null;
	}

	/**
	 * By default only name and number are required, and a new mutable set is returned on each
	 * call.
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		Set<String> cols = new HashSet<String>();
		cols.add("name");
		cols.add("number");
		return cols;
	}

	/**
	 * 创建一个树节点
	 * 
	 * @param parentId
	 * @param id
	 * @param text
	 * @return
	 */
	default TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	/**
	 * 为主字段属性集合
	 * 
	 * @param root
	 * @param pro
	 */
	void buildNode4Head(TreeNode root, IDataEntityProperty pro);

	/**
	 * 为单据体字段创建节点
	 * 
	 * @param entryNode
	 * @param pro
	 */
	void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

	/**
	 * 为单据体下面的单据体创建节点
	 * 
	 * @param parentEntryNode
	 * @param entryNode
	 * @param pro
	 */
	default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
		// The default ignores the parent entry node and treats the field as if it sat in a
		// top-level entry.
		buildNode4Entry(entryNode, pro);
	}
	
	/**
	 * 为基础资料的属性子集合构建树
	 * 
	 * @param parentNode
	 * @param basedataPro
	 * @param needBaseDataSubAttr
	 * @return
	 */
	TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp basedataPro, boolean needBaseDataSubAttr);

	/**
	 * 为基础资料的属性子集合构建树,(单据体下面是基础资料子集合情况)
	 * 
	 * @param parentNode
	 * @param entryNode
	 * @param basedataPro
	 * @param needBaseDataSubAttr
	 * @return
	 */
	default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp basedataPro,
			boolean needBaseDataSubAttr) {
		// The default drops parentNode and builds under entryNode through the three-argument
		// overload.
		return this.buildNode4BaseData(entryNode, basedataPro, needBaseDataSubAttr);
	}
}
