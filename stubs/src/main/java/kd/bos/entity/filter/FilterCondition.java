// Stand-in for the host platform: a filter as the filter grid keeps it: rows of field, compare and value, with brackets and and/or.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON shape: {"filterRow": [{"leftBracket": "(", "fieldName": "billentry.qty", "compareType": ">", "value": 10,
 * "rightBracket": ")", "logic": "and"}]}. compareType is one of =, !=, <>, >, >=, <, <=, in, not in, like, is null,
 * is not null; value is one value or a list (in, not in); logic ("and" unless "or") joins a row to the next one.
 */
public class FilterCondition {
	private List<FilterRow> filterRow = new ArrayList<>();

	public List<FilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<FilterRow> filterRow) {
		this.filterRow = filterRow;
	}

	public static class FilterRow {
		private String leftBracket;
		private String fieldName;
		private String compareType;
		private Object value;
		private String rightBracket;
		private String logic;

		public String getLeftBracket() {
			return leftBracket;
		}

		public void setLeftBracket(String leftBracket) {
			this.leftBracket = leftBracket;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getRightBracket() {
			return rightBracket;
		}

		public void setRightBracket(String rightBracket) {
			this.rightBracket = rightBracket;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
}
