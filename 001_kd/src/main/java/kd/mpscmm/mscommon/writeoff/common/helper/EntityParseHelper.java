/*
 * Reads entity metadata to resolve dotted field paths and to build field tree nodes for bill
 * types. findPropertys steps through a path segment by segment, moving into entry row types or
 * base data types. buildPKFldTreeNode and buildFldTreeNode both filter fields through isMatched,
 * against an optional field and class, and then build display text with nodeText. Full tree
 * building is passed to EntityParseNewHelper, and the layout check asks WriteOffRecordHelper for
 * the record's template type.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * Field-tree nodes and entity lookups for bill types: single field nodes, primary-key nodes, dotted
 * property paths and the template a record bill inherits from.
 */
public class EntityParseHelper {

	/**
	 * 针对实体和字段返回实体属性
	 *
	 * @param mainType
	 *            单据头实体类型
	 * @param fullPropName
	 *            字段描述，如 "billentry.material.number"
	 * @return 属性，按路径有序，键为到该段为止的路径：{"billentry": 分录, "billentry.material": 物料, "billentry.material.number": 编码}；
	 *         找不到的段及其后各段不在结果中
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// The linked map keeps segment order, so the last entry is the deepest property found.
		Map<String, IDataEntityProperty> propertys = new LinkedHashMap<>(16);
		EntityType entityType = mainType;
		String path = "";
		for (String name : fullPropName.split("\\.")) {
			// After a plain field entityType is null, so any further segment ends the loop; e.g.
			// "billno.x" yields only billno.
			IDataEntityProperty property = entityType == null ? null : entityType.findProperty(name);
			if (property == null) {
				break;
			}
			// The path grows as a, a.b, a.b.c; the first segment gets no leading dot.
			path = path.isEmpty() ? name : path + "." + name;
			propertys.put(path, property);
			// An entry leads into its rows, base data into its entity; any other field ends the path.
			if (property instanceof EntryProp) {
				entityType = ((EntryProp) property).getItemType();
			} else if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
				entityType = ((BasedataProp) property).getComplexType();
			} else {
				entityType = null;
			}
		}
		return propertys;
	}

	/**
	 * 构建带入参实体类型的树形节点数据（不过滤辅助资料）
	 *
	 * @param parameter
	 *            构建参数
	 * @return 树形节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		return EntityParseNewHelper.buildBillTreeNodes(parameter);
	}

	/**
	 * 构建实体主键节点：单据头为 "id"，分录为 "分录标识.id"，文本为 "内码"
	 *
	 * @param entityType
	 *            实体（单据头或分录）
	 * @param entityNode
	 *            实体节点
	 * @param entityFldNodes
	 *            主键节点加入此集合；不符合匹配条件时不加入
	 * @param parameter
	 *            构建参数
	 */
	public static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		// A type without a primary key gets no node.
		IDataEntityProperty pkProp = entityType.getPrimaryKey();
		if (pkProp == null) {
			return;
		}
		// The header key is plain "id"; an entry's key is prefixed with the entry name, e.g.
		// "billentry.id".
		String prefix = entityType instanceof MainEntityType ? "" : entityType.getName();
		TreeNode pkNode = buildFldTreeNode(pkProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(),
				entityNode, prefix, parameter.isDynamicText());
		if (pkNode != null) {
			// The field's own caption is replaced by the localized "内码" label, prefixed with the
			// entity node's text when dynamic text is on.
			pkNode.setText(nodeText(entityNode, ResManager.loadKDString("内码", "EntityParseHelper_2",
					"mpscmm-mscommon-writeoff"), parameter.isDynamicText()));
			entityFldNodes.add(pkNode);
		}
	}

	/**
	 * 构建字段节点
	 *
	 * @param property
	 *            字段
	 * @param matchedProperty
	 *            要匹配的字段，可为空：分录时任何字段都匹配（选分录行），基础资料时须引用同一基础资料，其他时须同一数据类型
	 * @param matchedClassType
	 *            字段须为此类型，可为空
	 * @param parentNode
	 *            父节点
	 * @param prefix
	 *            字段标识前缀，如 "billentry"、"billentry.material"；空时为字段本身的标识
	 * @param isDynamicText
	 *            节点文本是否带上父节点文本，如 "物料.编码"
	 * @return 字段节点，不匹配时为null
	 */
	public static TreeNode buildFldTreeNode(IDataEntityProperty property, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {
		if (!isMatched(property, matchedProperty, matchedClassType)) {
			return null;
		}
		// Prefix "billentry" and field "qty" give the key "billentry.qty".
		String key = StringUtils.isEmpty(prefix) ? property.getName() : prefix + "." + property.getName();
		String displayName = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
		// A blank display name falls back to the field key.
		String text = StringUtils.isBlank(displayName) ? property.getName() : displayName;
		// A null parent gives an empty parent id, so the node sits at the root.
		return new TreeNode(parentNode == null ? "" : parentNode.getId(), key, nodeText(parentNode, text, isDynamicText));
	}

	private static boolean isMatched(IDataEntityProperty property, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType) {
		// The class check comes first: a field of the wrong class fails even when no field to
		// match is given.
		if (matchedClassType != null && !matchedClassType.isInstance(property)) {
			return false;
		}
		// An entry as the field to match accepts any field, so the entry row can be chosen.
		if (matchedProperty == null || matchedProperty instanceof EntryProp) {
			return true;
		}
		if (matchedProperty instanceof BasedataProp) {
			// Objects.equals lets two base data fields that both lack a base entity id match each
			// other.
			return property instanceof BasedataProp && Objects.equals(((BasedataProp) matchedProperty).getBaseEntityId(),
					((BasedataProp) property).getBaseEntityId());
		}
		// Otherwise fields compare by Java value type, e.g. two BigDecimal fields match while a
		// BigDecimal and a String field do not.
		return matchedProperty.getPropertyType() == property.getPropertyType();
	}

	private static String nodeText(TreeNode parentNode, String text, boolean isDynamicText) {
		// With dynamic text on, parent text "Material" and text "Number" give "Material.Number".
		// An empty parent text leaves the text alone.
		if (isDynamicText && parentNode != null && StringUtils.isNotEmpty(parentNode.getText())) {
			return parentNode.getText() + "." + text;
		}
		return text;
	}

	/**
	 * 是否左右布局的核销记录
	 */
	public static boolean isLeftRightRecord(String recordTypeName) {
		// The template type's constant is compared by identity, so a null from the helper gives
		// false.
		return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordTypeName);
	}

	/**
	 * 取实体继承的实体（如核销记录继承的记录模板），没有继承时为null
	 */
	public static MainEntityType getInheritEntity(String entityNumber) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String inheritPath = dataEntityType.getInheritPath();
		// An entity with no inherit path yields null instead of a lookup by a null id.
		if (inheritPath == null) {
			return null;
		}
		// The inherit path is used as the id of the parent entity's metadata.
		return EntityMetadataCache.getDataEntityTypeById(inheritPath);
	}
}
