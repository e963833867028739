/*
 * Builds the field tree of mscommon_treedemo under each column-selection strategy. Each result is
 * compared as the list of node ids, collected depth-first with every parent before its children. A
 * null strategy gives every field, including number and name under base-data fields; each strategy
 * narrows that list.
 */
package kd.mpscmm.mscommon.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.business.strategy.EntryStrategy;
import kd.mpscmm.mscommon.business.strategy.FilterStrategy;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.business.strategy.SimpleStrategy;
import kd.mpscmm.mscommon.business.strategy.TypeSelectStategy;

/**
 * The field tree that the pickers show, for each strategy.
 */
class MetaHelperTest {

	/**
	 * The root node is not added; only its descendants are collected.
	 */
	private static List<String> ids(IColsSelectStrategy strategy) {
		List<String> ids = new ArrayList<>();
		collect(new MetaHelper(strategy, "mscommon_treedemo").buildTree(), ids);
		return ids;
	}

	private static void collect(TreeNode node, List<String> ids) {
		// A node whose children list is null is treated as a leaf and ends the recursion.
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				ids.add(child.getId());
				collect(child, ids);
			}
		}
	}

	@Test
	void eachStrategyLetsThroughItsFields() {
		assertEquals(List.of("id", "billno", "biztime", "customer", "customer.number", "customer.name", "billentry", "billentry.seq", "billentry.material",
				"billentry.material.number", "billentry.material.name", "billentry.qty", "billentry.amount", "subentryentity", "subentryentity.serialno"), ids(null));
		assertEquals(List.of("id", "billno", "biztime", "customer", "billentry", "billentry.seq", "billentry.material", "billentry.qty", "billentry.amount",
				"subentryentity", "subentryentity.serialno"), ids(new SimpleStrategy()));
		// EntryStrategy keeps only the entry nodes themselves.
		assertEquals(List.of("billentry", "subentryentity"), ids(new EntryStrategy()));
		// The filter removes keys by their last segment, so "qty" removes billentry.qty as well as
		// any header qty.
		assertEquals(List.of("id", "biztime", "customer", "billentry", "billentry.seq", "billentry.material", "billentry.amount", "subentryentity",
				"subentryentity.serialno"), ids(new FilterStrategy(List.of("billno", "qty"))));

		MainEntityType target = MetadataServiceHelper.getDataEntityType("ism_billmapcfg");
		// Entry nodes stay as containers, while leaves must match the given property: the qty of
		// ism_billmapcfg matches only billentry.qty. Likewise, a bd_material base-data property
		// matches billentry.material but not customer.
		assertEquals(List.of("billentry", "billentry.qty", "subentryentity"), ids(new TypeSelectStategy(target.findProperty("qty"))));
		BasedataProp material = new BasedataProp();
		material.setBaseEntityId("bd_material");
		assertEquals(List.of("billentry", "billentry.material", "subentryentity"), ids(new TypeSelectStategy(material, false)));
	}
}
