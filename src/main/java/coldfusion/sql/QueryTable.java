package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: named columns and rows of values held by position.
 */
public class QueryTable {

	protected QueryTableMetaData meta;
	protected int col_count;
	protected String[] col_names;
	private List rows = new ArrayList();

	public void addRow(Object[] row) {
		rows.add(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public String[] getColumnNames() {
		return col_names;
	}

	public Object getField(int row, int column) {
		return ((Object[])rows.get(row))[column];
	}
}
