/*
 * Builds the field tree used to pick fields of a bill entity. buildFldTreeNodes produces a flat
 * list of entity nodes, each followed by its field nodes; link entries are excluded.
 * buildBillTreeNodes then links that list into a tree under one root node for the bill. Field keys
 * are prefixed with their entry path. Base-data fields are expanded recursively into the
 * referenced entity's fields by buildBDFldRefPropNodes. Node creation and matching are delegated
 * to EntityParseHelper.buildFldTreeNode, and a null node from it is treated as not matched.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class EntityParseNewHelper {

	/**
	 * 针对实体和字段返回实体属性
	 *
	 * @param mainType
	 *            单据头实体类型
	 * @param fullPropName
	 *            字段描述
	 * @return 属性
	 */
	@Deprecated
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		return EntityParseHelper.findPropertys(mainType, fullPropName);
	}

	/**
	 * 构建带入参实体类型的树形节点数据
	 *
	 * @param parameter
	 *            构建参数
	 * @return 树形节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		// Passes filterAssist as false, so flex fields stay in the tree; the one-argument
		// buildFldTreeNodes defaults it to true instead.
		return buildBillTreeNodes(parameter, false);
	}

	/**
	 * 构建带入参实体类型的树形节点数据
	 *
	 * @param parameter
	 *            构建参数
	 * @param filterAssist
	 *            过滤辅助资料
	 * @return 树形节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, boolean filterAssist) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter, filterAssist);
		// The first pass indexes every node by id, so the second pass can find each parent
		// regardless of where it sits in the list.
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		Iterator<TreeNode> nodeIterator = fldNodes.iterator();
		TreeNode node;
		while (nodeIterator.hasNext()) {
			node = nodeIterator.next();
			nodeMap.put(node.getId(), node);
		}
		nodeIterator = fldNodes.iterator();
		while (nodeIterator.hasNext()) {
			node = nodeIterator.next();
			TreeNode parentNode = nodeMap.get(node.getParentid());
			// A node whose parent id matches no node in the list is re-parented to the root and
			// becomes its direct child.
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 构建字段树形节点数据
	 *
	 * @param parameter
	 *            构建参数
	 * @return 树形节点
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		// Defaults filterAssist to true, so flex fields are left out.
		return buildFldTreeNodes(parameter, true);
	}

	/**
	 * 构建字段树形节点数据
	 *
	 * @param parameter
	 *            构建参数
	 * @param filterAssist
	 *            过滤辅助资料
	 * @return 树形节点
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter, boolean filterAssist) {
		List<TreeNode> nodes = new ArrayList<>(10);
		MainEntityType mainType = parameter.getMainType();
		HashSet<String> selectedEntity = new HashSet<>(16);
		selectedEntity.addAll(parameter.getSelectedEntity());
		// An empty selection means every entity of the main type is included.
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<>(16);
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}
		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			// Link entries never produce nodes.
			if (entityType instanceof LinkEntryType) {
				continue;
			}
			String proKeyPrefix = "";
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			// The head entity gets the fixed id "billhead" and a localized label instead of its
			// own name and display name.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-mscommon-writeoff");
				entityNodeId = "billhead";
			} else if (entityType.getDisplayName() != null) {
				entityNodeName = entityType.getDisplayName().toString();
			}
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			List<TreeNode> entityFldNodes = new ArrayList<>(10);
			if (parameter.isIncludePKField()) {
				EntityParseHelper.buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}
			// When the matched property is an entry property, only the entity node and an optional
			// seq node are emitted, and no ordinary fields. The entity node is added even when no
			// seq node results.
			if (parameter.getMatchedProperty() instanceof EntryProp) {
				nodes.add(entityNode);
				IDataEntityProperty seqProp = entityType.getProperty("seq");
				if (seqProp != null) {
					TreeNode seqNode = EntityParseHelper.buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getName(),
							parameter.isDynamicText());
					if (seqNode != null) {
						// The seq node's text is the entity display name joined with a localized
						// sequence suffix.
						seqNode.setText(
								CommonUtils.strConnect(entityType.getDisplayName().toString(),
										ResManager.loadKDString(".序号", "EntityParseHelper_1",
												"mpscmm-mscommon-writeoff")));
						entityFldNodes.add(seqNode);
					}
				}
				nodes.addAll(entityFldNodes);
				continue;
			}
			for (IDataEntityProperty property : entityType.getFields().values()) {
				boolean matched = false;
				// Skips flex fields when filterAssist is set, fields without an alias when only
				// physical fields are requested, and any field named id or seq, ignoring case.
				if ((filterAssist && property instanceof FlexProp)
						|| (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias()))
						|| "id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}
				// The prefix follows nesting depth: head fields get none, entry fields get
				// "entry", and sub-entry fields get "entry.subentry". For example, a field in
				// sub-entry s of entry e gets "e.s". For any other parent kind, proKeyPrefix keeps
				// its previous value because it is declared outside this loop.
				IDataEntityType parent = property.getParent();
				if (parent instanceof MainEntityType) {
					proKeyPrefix = "";
				} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
					proKeyPrefix = parent.getName();
				} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
					String subEntryKey = parent.getName();
					String entryKey = parent.getParent().getName();
					proKeyPrefix = entryKey + "." + subEntryKey;
				}
				TreeNode fldNode = EntityParseHelper.buildFldTreeNode(property, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), entityNode, proKeyPrefix, parameter.isDynamicText());
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}
				// A base-data field that did not match still gets an unlinked node to parent its
				// referenced fields. That node is kept only if at least one referenced field
				// matched, and it is added after them. For example, if customer does not match but
				// customer.name does, both nodes appear.
				if (property instanceof BasedataProp) {
					if (fldNode == null) {
						fldNode = EntityParseHelper.buildFldTreeNode(property, null, null, entityNode, proKeyPrefix,
								parameter.isDynamicText());
					}
					// The path passed on is the prefix plus the field name: prefix "e" and field
					// "customer" give "e.customer".
					String proName = "";
					if (StringUtils.isNotEmpty(proKeyPrefix)) {
						proName = proKeyPrefix + "." + property.getName();
					} else {
						proName = property.getName();
					}
					BasedataProp bdProp = (BasedataProp) property;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					List<TreeNode> refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), fldNode, proName, parameter.isDynamicText());
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						if (!matched) {
							entityFldNodes.add(fldNode);
						}
					}
				}
			}
			// An entity node is output only when at least one of its field nodes survived.
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}
		return nodes;
	}

	/**
	 * For each non-entry field of the referenced base-data type, a node is built under bdFldNode.
	 * Each nested base-data field is recursed into with its name appended to the prefix. Recursion
	 * ends only where a referenced type has no base-data fields.
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText) {
		List<TreeNode> refNodes = new ArrayList<>(10);
		for (IDataEntityProperty property : bdType.getFields().values()) {
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = EntityParseHelper.buildFldTreeNode(property, matchedProperty, matchedClassType,
					bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}
			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					// 属性数据类型不匹配，创建无链接父节点
					fldNode = EntityParseHelper.buildFldTreeNode(property, null, null, bdFldNode, prefix,
							isDynamicText);
				}
				BasedataProp subBdProp = (BasedataProp) property;
				MainEntityType subBdType = (MainEntityType) subBdProp.getComplexType();
				String subPrefix = "";
				if (StringUtils.isNotEmpty(prefix)) {
					subPrefix = prefix + "." + property.getName();
				} else {
					subPrefix = property.getName();
				}
				List<TreeNode> subRefNodes = buildBDFldRefPropNodes(subBdType, matchedProperty, matchedClassType,
						fldNode, subPrefix, isDynamicText);
				if (subRefNodes.size() > 0) {
					refNodes.addAll(subRefNodes);
					if (!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}
		return refNodes;
	}

	@Deprecated
	public static boolean isLeftRightRecord(String recordTypeName) {
		return EntityParseHelper.isLeftRightRecord(recordTypeName);
	}

}
