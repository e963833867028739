/*
 * Keeps DefaultSelectStrategy's behaviour, except that entries whose class is exactly
 * LinkEntryType are skipped and no base data columns are required.
 */
package kd.mpscmm.mscommon.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SimpleStrategy extends DefaultSelectStrategy {
	@Override
	public boolean filterEntryPro(EntryType pro) {

		if (pro.getClass().equals(LinkEntryType.class))
			return false;

		return true;
	}

	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo) {

		// Both overloads give an empty set, neither null nor the name and number pair of the
		// interface default.
		return new HashSet<String>();
	}

	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {

		return new HashSet<String>();
	}
}
