// Stand-in for the host platform: builds the property tree of an entity: root, one node per entity (header, entries, sub-entries),
// their fields, and under a base-data field its referenced entity's fields.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	/** With a matched property only fields of its kind are kept (base data: of the same entity). */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
		for (EntityType entity : type.getAllEntities().values()) {
			String prefix = entity == type || !option.isIncludeEntryEntityAsKeyPrefix() ? "" : entity.getName() + ".";
			TreeNode entityNode = new TreeNode(root.getId(), entity.getName(), entity.getDisplayName().getLocaleValue());
			root.addChild(entityNode);
			for (IDataEntityProperty p : entity.getFields().values()) {
				boolean pk = p == entity.getPrimaryKey();
				if ((pk && !option.isIncludePKField()) || (option.isOnlyPhysicsField() && (p.getAlias() == null || p.getAlias().isEmpty()))
						|| !matches(option.getMatchedProperty(), p)) {
					continue;
				}
				TreeNode fieldNode = new TreeNode(entityNode.getId(), prefix + p.getName(), p.getDisplayName().getLocaleValue());
				entityNode.addChild(fieldNode);
				if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
					for (IDataEntityProperty sub : ((BasedataProp) p).getComplexType().getFields().values()) {
						if (!(sub instanceof EntryProp)) {
							fieldNode.addChild(new TreeNode(fieldNode.getId(), fieldNode.getId() + "." + sub.getName(), sub.getDisplayName().getLocaleValue()));
						}
					}
				}
			}
		}
		return root;
	}

	private static boolean matches(IDataEntityProperty matched, IDataEntityProperty p) {
		if (matched == null) {
			return true;
		}
		if (matched instanceof BasedataProp) {
			return p instanceof BasedataProp && String.valueOf(((BasedataProp) matched).getBaseEntityId()).equals(((BasedataProp) p).getBaseEntityId());
		}
		return matched.getClass() == p.getClass();
	}
}
