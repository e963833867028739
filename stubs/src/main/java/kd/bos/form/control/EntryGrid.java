// Stand-in for the host platform: the grid of an entry on a form; it knows which rows the user selected.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}

	/** The indexes of the selected rows, in the order the user selected them. */
	public int[] getSelectRows() {
		return selectRows;
	}

	/** The user selects these rows; the entry's current row becomes the first of them. */
	public void selectRows(int... rows) {
		selectRows = rows.clone();
		if (rows.length > 0) {
			getModel().setEntryCurrentRowIndex(key, rows[0]);
		}
	}
}
