package kd.mpscmm.mscommon.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 默认字段选择策略：单据头字段、单据体字段、基础资料字段及其必要的子属性都生成节点。
 * <p>
 * Node ids are field keys: "billno" under the root, "billentry.qty" under an entry node, and
 * "customer.number" or "billentry.material.number" for a base-data sub-attribute, so a picked id
 * can be split at "." as the forms do. The root is the node without a parent id.
 */
public class DefaultSelectStrategy implements IColsSelectStrategy {

	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
		buildNode(root, pro);
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
		buildNode(entryNode, pro);
	}

	/**
	 * 为基础资料字段构建节点，需要时带上基础资料的必要属性（getNeedColsOfBaseData）
	 * <p>
	 * A base-data field that the strategy rejects is still kept as a parent when some of its
	 * sub-attributes pass; with none it gets no node and null is returned.
	 */
	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp basedataPro, boolean needBaseDataSubAttr) {
		String key = getKey(parentNode, basedataPro);
		TreeNode node = getTreeNode(parentNode.getId(), key, getText(basedataPro));
		String baseEntityId = basedataPro.getBaseEntityId();
		if (needBaseDataSubAttr && StringUtils.isNotBlank(baseEntityId)) {
			Set<String> needCols = getNeedCols(baseEntityId, basedataPro);
			MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseEntityId);
			// 按基础资料实体的字段顺序生成子属性节点
			for (IDataEntityProperty attr : baseType.getFields().values()) {
				if (needCols.contains(attr.getName()) && fixedFilter(attr) && filterPro(attr)) {
					node.addChild(getTreeNode(key, key + "." + attr.getName(), getText(attr)));
				}
			}
		}
		if (!filterPro(basedataPro) && node.getChildren() == null) {
			return null;
		}
		parentNode.addChild(node);
		return node;
	}

	/**
	 * 为一个字段构建节点：基础资料字段交给 buildNode4BaseData，其他字段按 filterPro 过滤
	 */
	protected void buildNode(TreeNode parentNode, IDataEntityProperty pro) {
		if (!fixedFilter(pro) || pro instanceof EntryProp) {
			return;
		}
		if (pro instanceof BasedataProp) {
			BasedataProp basedataPro = (BasedataProp) pro;
			buildNode4BaseData(parentNode, basedataPro, filterBaseDataPro(basedataPro));
			return;
		}
		if (filterPro(pro)) {
			parentNode.addChild(getTreeNode(parentNode.getId(), getKey(parentNode, pro), getText(pro)));
		}
	}

	/**
	 * 字段标识：根节点下为字段名，其他节点下为“节点id.字段名”
	 */
	protected String getKey(TreeNode parentNode, IDataEntityProperty pro) {
		return parentNode.getParentid() == null ? pro.getName() : parentNode.getId() + "." + pro.getName();
	}

	protected String getText(IDataEntityProperty pro) {
		String text = pro.getDisplayName() == null ? null : pro.getDisplayName().getLocaleValue();
		return StringUtils.isBlank(text) ? pro.getName() : text;
	}

	/**
	 * Both overloads of getNeedColsOfBaseData count; a null set adds nothing.
	 */
	private Set<String> getNeedCols(String baseEntityId, BasedataProp basedataPro) {
		Set<String> cols = new HashSet<String>();
		Set<String> byNo = getNeedColsOfBaseData(baseEntityId);
		if (byNo != null) {
			cols.addAll(byNo);
		}
		Set<String> byProp = getNeedColsOfBaseData(baseEntityId, basedataPro);
		if (byProp != null) {
			cols.addAll(byProp);
		}
		return cols;
	}
}
