/*
 * Carries what one AddSumRowFunc pass needs: grouping and summed columns, the linetype value of
 * rows to sum, the linetype label of the total row, and an optional cache key for the sums.
 */
package kd.bplat.scmc.report.core.transform.plan;

import java.util.Collection;

import kd.sdk.annotation.SdkPublic;

/**
 * 合计行转换计划，用于需要在数据集中添加合计行时的转换计划
 */
@SdkPublic
public class RowSumPlan {

	/**
	 * When null, AddSumRowFunc writes no sums to the cache.
	 */
	private String asynQueryKey;
	
	/** 参与合计的行的"linetype"值 */
	private String countType;
	/** 合计行的"linetype"值, 比如 "合计" */
	private String countName;
	
	private Collection<String> sumKeyCols;
	private Collection<String> sumQtyCols;

	/**
	 * countType stays null here, which AddSumRowFunc treats as "0", the value RowSumTransform
	 * gives original rows; null or empty sumKeyCols makes RowSumTransform reduce the whole dataset
	 * as one group.
	 */
	public RowSumPlan(String countName, Collection<String> sumKeyCols, Collection<String> sumQtyCols) {
		this.countName = countName;
		this.sumKeyCols = sumKeyCols;
		this.sumQtyCols = sumQtyCols;
	}

	public String getCountName() {
		return countName;
	}

	public Collection<String> getSumKeyCols() {
		return sumKeyCols;
	}

	public Collection<String> getSumQtyCols() {
		return sumQtyCols;
	}

	public String getCountType() {
		return countType;
	}

	public void setCountType(String countType) {
		this.countType = countType;
	}

	@Override
	public String toString() {
		return "RowSumPlan [asynQueryKey=" + asynQueryKey + ", countType=" + countType + ", countName=" + countName
				+ ", sumKeyCols=" + sumKeyCols + ", sumQtyCols=" + sumQtyCols + "]";
	}

	public String getAsynQueryKey() {
		return asynQueryKey;
	}

	public void setAsynQueryKey(String asynQueryKey) {
		this.asynQueryKey = asynQueryKey;
	}
	
}
