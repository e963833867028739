/*
 * Defines how a write-off column picker filters an entity's properties and turns them into a tree
 * of head, entry and base-data nodes. Implementers must supply the head builder, the two-argument
 * entry builder and the three-argument base-data builder. The overloads that also take a parent
 * node only forward to those, dropping the parent. Apart from what fixedFilter rejects, the
 * filters accept everything by default. The base-data column hooks return either null or a fresh
 * set holding name and number.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public interface IColsSelectStrategy {

	/**
	 * 默认过滤规则
	 */
	default boolean fixedFilter(IDataEntityProperty pro) {
		// Rejects blank aliases, including whitespace-only ones, since StringUtils.isNotBlank
		// treats those as blank. It also rejects every multi-select base-data property, whatever
		// its alias.
		return StringUtils.isNotBlank(pro.getAlias()) && !(pro instanceof MulBasedataProp);
	}

	/**
	 * 自定义基础数据属性过滤规则
	 */
	default boolean filterBaseDataPro(BasedataProp pro) {
		// Accepts every property by default; an implementer overrides these hooks to narrow the
		// tree.
		return true;
	}

	/**
	 * 自定义分录过滤规则
	 */
	default boolean filterEntryPro(EntryType pro) {
		return true;
	}

	/**
	 * 自定义其他属性过滤规则
	 */
	default boolean filterPro(IDataEntityProperty pro) {
		return true;
	}

	/**
	 * 获取基础资料需要带出的字段列表
	 * null表示获取全部
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo) {
		// Callers must treat null as take-all columns, which is different from an empty set that
		// would take none.
		return null;
	}

	/**
	 * 获取基础资料需要带出的字段列表
	 * 默认带出名称和编码
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		// Builds a new HashSet on each call, so a caller may add columns to it without changing
		// later results.
		Set<String> cols = new HashSet<>();
		cols.add("name");
		cols.add("number");
		return cols;
	}

	default TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}


	/**
	 * 构建单据头下的根节点
	 *
	 * @param rootNode 单据头节点
	 */
	void buildNode4Head(TreeNode rootNode, IDataEntityProperty pro);

	/**
	 * 构建分录下的根节点
	 *
	 * @param rootNode 分录节点
	 */
	void buildNode4Entry(TreeNode rootNode, IDataEntityProperty pro);


	/**
	 * 构建分录下的根节点
	 *
	 * @param parentEntryNode 上级分录节点
	 * @param entryNode  分录节点
	 */
	default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro){
		// The default ignores parentEntryNode, so a nested entry is built like a top-level one
		// unless an implementer overrides this.
		buildNode4Entry(entryNode, pro);
	}


	/**
	 * 构建基础资料节点
	 *
	 * @param rootNode        基础资料一级属性树节点
	 * @param needBaseDataSubAttr 是否需要基础资料二级属性
	 */
	TreeNode buildNode4BaseData(TreeNode rootNode, BasedataProp pro, boolean needBaseDataSubAttr);


	/**
	 * 构建基础资料节点
	 *
	 * @param parentNode      上级节点
	 * @param entryNode       基础资料一级属性树节点
	 * @param needBaseDataSubAttr 是否需要基础资料二级属性
	 */
	default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr){
		// parentNode is likewise ignored, and the node returned is whatever the three-argument
		// builder returns.
		return buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
	}
}
