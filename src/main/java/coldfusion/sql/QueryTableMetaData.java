package coldfusion.sql;

/**
 * The columns of a query: labels, SQL types, type names and case sensitivity, by position.
 */
public class QueryTableMetaData {

	protected int column_count;
	protected String[] column_label;
	protected int[] column_type;
	protected boolean[] column_case;
	protected String[] column_type_names;

	public int getColumnCount() {
		return column_count;
	}

	public String[] getColumnLabels() {
		return column_label;
	}

	public boolean isCaseSensitive(int column) {
		return column_case[column];
	}
}
