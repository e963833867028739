/*
 * Builds a tree of an entity's fields and can serialize it to JSON. buildTree hands each field to
 * the strategy under the root, an entry node or a sub-entry node, chosen by the kind of its
 * parent. A map keyed by entry name shares each entry node so that it is attached only once.
 * buildTree2JSON prunes the finished tree with filterNodes before serializing it. Every
 * constructor ends in the one that rejects null metadata and falls back to DefaultSelectStrategy.
 */
package kd.mpscmm.mscommon.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.assigncfg.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.business.strategy.DefaultSelectStrategy;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.sdk.annotation.SdkDeprecated;

public class MetaHelper {

	/**
	 * Decides which field nodes are created and which entries are skipped; never null after
	 * construction.
	 */
	private IColsSelectStrategy strategy;
	private MainEntityType meta;

	@SdkDeprecated
	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		// Lookups by number end here too, so a number whose lookup yields null fails at
		// construction rather than later in buildTree.
		if (meta == null) {
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}

	private String getMsgMetaHelperError() {
		return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空", "MetaHelper_0", "scmc-sbs-form");
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public MetaHelper(String metaNo) {
		this(null, metaNo);
	}

	public MetaHelper(MainEntityType meta) {
		this(null, meta);
	}

	/**
	 * Serves as the root's id and also as the parent id of every entry node made in getEntryNode,
	 * sub-entries included.
	 */
	private String getRootId() {
		return "0";
	}

	@SdkDeprecated
	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	/**
	 * 字段树JSON: 去掉filterFields中的字段; 指定数据类型时, 只保留这些类型的字段
	 */
	public String buildTree2JSON(List<String> filterFields, PropertyDataType... dataTypes) {
		TreeNode root = buildTree();
		// A null list becomes empty so contains() works; with no data types given, only the id
		// list removes nodes.
		filterNodes(root, filterFields == null ? new ArrayList<>() : filterFields, dataTypes);
		return SerializationUtils.toJsonString(root);
	}

	private void filterNodes(TreeNode parent, List<String> filterFields, PropertyDataType[] dataTypes) {
		if (parent.getChildren() == null) {
			return;
		}
		Iterator<TreeNode> iterator = parent.getChildren().iterator();
		while (iterator.hasNext()) {
			TreeNode node = iterator.next();
			// When the id resolves to no property, the type test is skipped and only the id list
			// can remove the node.
			IDataEntityProperty pro = RowDataModel.findProperty(meta, node.getId());
			// Entry nodes stay whatever the types, so the fields under them can still be chosen.
			boolean typeOut = dataTypes.length > 0 && pro != null && !(pro instanceof EntryProp)
					&& Arrays.stream(dataTypes).noneMatch(type -> type.isTypeOf(pro));
			// Removing a node drops its whole subtree, so listing an entry's id hides all its
			// fields; a kept node is pruned recursively.
			if (filterFields.contains(node.getId()) || typeOut) {
				iterator.remove();
			} else {
				filterNodes(node, filterFields, dataTypes);
			}
		}
	}

	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>();
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		IDataEntityType parent = null;
		for (IDataEntityProperty pro : allFields.values()) {
			// Child order follows getAllFields' iteration order; a field whose parent matches none
			// of the three cases below adds nothing.
			parent = pro.getParent();
			// 主体字段
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
				continue;
			}

			// 单据体字段
			if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				// When the strategy rejects the entry, all its fields are skipped and its node is
				// never attached.
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;
				TreeNode entryNode = getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				// The entry node is attached with the first field that reaches here, so an entry
				// whose fields are all skipped never appears.
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				continue;
			}
			// 单据体下面的单据体
			if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				// Only the sub-entry's own filter is consulted; the sub-entry node goes under
				// whatever node getEntryNode gives for its parent entry.
				EntryType grandParent = (EntryType) parent.getParent();
				if (!strategy.filterEntryPro((EntryType) parent))
					continue;
				TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				TreeNode entryNode = getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}

		return root;
	}

	/**
	 * 根据entry对象，获取节点对象，如果没有找到，则新建一个
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		// A new node is not stored here, so the caller must put it in nodeMap or a later call
		// creates another.
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {

			entryNode = strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}
}
