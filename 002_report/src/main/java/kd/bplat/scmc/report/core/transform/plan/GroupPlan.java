/*
 * Holds the grouping key columns and the summed quantity columns that GroupTransform uses.
 */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.ArrayList;
import java.util.Collection;

import kd.sdk.annotation.SdkPublic;

/**
 * 分组转换计划，需要定义keyCols及qtyCols
 */
@SdkPublic
public class GroupPlan {

	/** 分组字段 */
	private Collection<String> keyCols;
	/** 需要汇总的字段 */
	private Collection<String> qtyCols;

	/**
	 * Both collections are copied into new lists, so later changes to the caller's collections do
	 * not reach the plan; a null argument throws NullPointerException.
	 */
	public GroupPlan(Collection<String> keyCols, Collection<String> qtyCols) {
		this.keyCols = new ArrayList<>(keyCols);
		this.qtyCols = new ArrayList<>(qtyCols);
	}

	public Collection<String> getKeyCols() {
		return keyCols;
	}

	/**
	 * Unlike the constructor, the setters store the given collection itself without copying.
	 */
	public void setKeyCols(Collection<String> keyCols) {
		this.keyCols = keyCols;
	}

	public Collection<String> getQtyCols() {
		return qtyCols;
	}

	public void setQtyCols(Collection<String> qtyCols) {
		this.qtyCols = qtyCols;
	}

	@Override
	public String toString() {
		return "GroupPlan [keyCols=" + keyCols + ", qtyCols=" + qtyCols + "]";
	}
}
