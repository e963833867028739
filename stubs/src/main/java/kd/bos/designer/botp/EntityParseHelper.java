// Stand-in for the host platform: builds the field tree of a bill that formula and condition editors offer.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

	/**
	 * Root: the bill (id its name). Under it one node per entity, link entries left out: "billhead" (text "单据头") for
	 * the header, the entry's name for each entry and sub-entry. Under each its fields, id the field key ("billno",
	 * "billentry.qty"); the primary key ("内码") only where asked for. Under a base-data field the number and name of its
	 * entity ("customer.number", "customer.name"). An entity without listed fields is left out.
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode root = new TreeNode("", mainType.getName(), mainType.getDisplayName().getLocaleValue());
		root.setIsOpened(true);
		for (EntityType entity : mainType.getAllEntities().values()) {
			if (entity instanceof LinkEntryType
					|| (!parameter.getSelectedEntity().isEmpty() && !parameter.getSelectedEntity().contains(entity.getName()))) {
				continue;
			}
			boolean head = entity == mainType;
			TreeNode entityNode = new TreeNode(root.getId(), head ? "billhead" : entity.getName(), head ? "单据头" : text(entity.getDisplayName().getLocaleValue(), entity.getName()));
			entityNode.setIsOpened(true);
			String prefix = head ? "" : entity.getName() + ".";
			for (IDataEntityProperty p : entity.getFields().values()) {
				boolean pk = p == entity.getPrimaryKey();
				if ((pk && !parameter.isIncludePKField()) || (parameter.isOnlyPhysicsField() && (p.getAlias() == null || p.getAlias().trim().isEmpty()))) {
					continue;
				}
				String key = prefix + p.getName();
				TreeNode node = new TreeNode(entityNode.getId(), key, pk ? "内码" : text(p.getDisplayName().getLocaleValue(), p.getName()));
				if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
					MainEntityType baseType = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
					for (String name : new String[] { "number", "name" }) {
						IDataEntityProperty sub = baseType.getFields().get(name);
						if (sub != null) {
							node.addChild(new TreeNode(key, key + "." + name, text(sub.getDisplayName().getLocaleValue(), name)));
						}
					}
				}
				entityNode.addChild(node);
			}
			if (entityNode.getChildren() != null) {
				root.addChild(entityNode);
			}
		}
		return root;
	}

	private static String text(String displayName, String name) {
		return displayName == null || displayName.isEmpty() ? name : displayName;
	}
}
