/*
 * Shared string constants naming XML elements and attributes, plus a few literal values such as
 * "true", "false", "null" and "N/A". All of them are public static final Strings in a class with
 * no methods, so the compiler inlines each value into the classes that reference it. Changing a
 * value therefore changes the XML format, and code that uses the value must be recompiled to pick
 * it up.
 */
package com.sydalia.shared.util.xml;

public class Tags
{
	public static final String ACTUAL_TIME_RANGE = "actual-time-range";
	public static final String AFFECTED_ROWS = "affected-rows";
	public static final String ALIAS = "alias";
	public static final String ARG_TYPE = "arg-type";
	public static final String AS_QUERY = "as-query";

	public static final String BAR_COLUMN = "bar-column";
	public static final String BAR_ROW = "bar-row";
	public static final String BIND_VARIABLE = "bind-variable";
	public static final String BOOLEAN = "boolean";

	public static final String CHECK_OPTION = "check-option";
	public static final String CLUSTERED = "clustered";
	public static final String CODE = "code";
	public static final String COLUMN = "column";
	public static final String COLUMN_DEFINITION = "column-definition";
	/**
	 * COLUMN_ORDER and COLUMNS_ORDER are different strings that differ only by the plural, so a
	 * lookup made with the wrong one finds nothing.
	 */
	public static final String COLUMN_ORDER = "column-order";
	public static final String COLUMNS = "columns";
	public static final String COLUMNS_ORDER = "columns-order";
	public static final String COLUMN_TYPE = "column-type";
	public static final String COMMON = "common";
	public static final String CONNECTION_POOL = "connection-pool";

	public static final String DATA = "data";
	public static final String DATA_LENGTH = "data-length";
	public static final String DATA_SCALE = "data-scale";
	public static final String DATA_TYPE = "data-type";
	public static final String DEFAULT = "default";
	public static final String DEFAULT_BASELINE = "default-baseline";
	public static final String DEFINITION = "definition";
	public static final String DEFINITIONS = "definitions";
	public static final String DESCRIPTION = "description";

	public static final String ERROR = "error";
	public static final String ERROR_LEVEL = "error-level";
	public static final String EXTERNAL_CODE = "external-code";
	public static final String EXTERNAL_DESCRIPTION = "external-description";

	/**
	 * FALSE, TRUE and NULL hold lowercase literal text rather than element names, so matching them
	 * with String.equals is case-sensitive.
	 */
	public static final String FALSE = "false";
	public static final String FETCH_ROWS = "fetch-rows";
	public static final String FILE_NAME = "file-name";
	public static final String FILTERABLE = "filterable";
	public static final String FIRST_ARG = "first-arg";
	public static final String FOREIGN_KEY = "foreign-key";
	public static final String FREE_QUERY = "free-query";
	/**
	 * The hole-filling names sit among the F constants. FILL_BEFORE, FILL_AFTER and FILL_AVG hold
	 * the bare words "before", "after" and "avg", and IS_FILLED holds "filled", so these constant
	 * names do not match their values.
	 */
	public static final String HOLES_FILLING = "holes-filling";
	/**
	 * FROM_VALUE and TO_VALUE spell out "value", while LOW_VAL and HIGH_VAL use the short "-val".
	 */
	public static final String FROM_VALUE = "from-value";
	public static final String TO_VALUE = "to-value";
	public static final String AXIS_COLUMN = "axis-column";
	public static final String FILL_VALUE = "fill-value";
	public static final String FILL_BEFORE = "before";
	public static final String FILL_AFTER = "after";
	public static final String FILL_AVG = "avg";
	public static final String IS_FILLED = "filled";
	public static final String FUNCTION = "function";

	public static final String GRAPH = "graph";
	public static final String GRAPHS = "graphs";
	/**
	 * GROUPBY and ORDERBY are single words with no hyphen, unlike ORDER_TYPE, which is
	 * "order-type".
	 */
	public static final String GROUPBY = "groupby";

	public static final String HASH = "hash";
	public static final String HAVING = "having";
	public static final String HIGH_VAL = "high-val";

	/**
	 * ID is the generic "id"; PROXY_ID and INSTANCE_ID are separate, more specific names.
	 */
	public static final String ID = "id";
	public static final String IDENTIFIER = "identifier";
	public static final String INDEX_DEFINITION = "index-definition";

	public static final String LOW_VAL = "low-val";

	public static final String META_DATA = "meta-data";
	public static final String MORE_ROWS = "more-rows";

	public static final String NAME = "name";
	public static final String NEXT_CONDITION = "next-condition";
	public static final String NULL = "null";

	public static final String OBJECT = "object";
	public static final String ON_DELETE = "on-delete";
	public static final String OPERATOR = "operator";
	public static final String ORDERBY = "orderby";
	public static final String ORDER_TYPE = "order-type";

	public static final String PARAMETER = "parameter";
	public static final String PARAMETERS = "parameters";
	public static final String PREDEFINED_QUERY = "predefined-query";
	public static final String PREDEFINED_REQUEST = "predefined-request";
	public static final String PREDICATE = "predicate";
	public static final String PRIMARY = "primary";
	/**
	 * PROXY_ID and PROXY_ALIAS use an underscore, while the other multi-part values use hyphens or
	 * no separator, so "proxy-id" would not match.
	 */
	public static final String PROXY_ID = "proxy_id";
	public static final String PROXY_ALIAS = "proxy_alias";

	public static final String QUERIES = "queries";
	public static final String QUERY_TEXT = "query-text";

	public static final String REF_COLUMNS = "ref-columns";
	public static final String REF_TABLE = "ref-table";
	public static final String RELATIVE = "relative";
	public static final String ROWNUM = "rownum";
	public static final String ROWSET_INFO = "rowset-info";
	public static final String RULE = "rule";

	public static final String SECOND_ARG = "second-arg";
	public static final String SECTION = "section";
	public static final String SELECT = "select";
	public static final String SINGLE_CONNECTION = "single-connection";
	public static final String SKIP_ROWS = "skip-rows";
	public static final String SOURCE = "source";
	public static final String SQL_QUERY = "sql-query";
	public static final String SUMMARY_DAY = "summary-day";
	public static final String SUMMARY_MONTH = "summary-month";
	public static final String SUMMARY_WEEK = "summary-week";
	public static final String SUMMARY_LEVEL = "summary-level";

	public static final String TABLE_DEFINITION = "table-definition";
	public static final String TABLES_DEFINITION = "tables-definition";
	public static final String TABLE_TYPE = "table-type";
	public static final String TIMEOUT = "timeout";
	public static final String TRUE = "true";
	public static final String TYPE = "type";

	public static final String UNIQUE = "unique";

	public static final String VALIDATION = "validation";
	public static final String VALIDATIONS = "validations";
	public static final String VALUE = "value";
	/**
	 * VALUE1 and VALUE2 append a digit directly, with no hyphen.
	 */
	public static final String VALUE1 = "value1";
	public static final String VALUE2 = "value2";
	public static final String VERSION = "version";
	public static final String VIEW_COLUMNS = "view-columns";
	public static final String VIEW_DEFINITION = "view-definition";

	public static final String WHERE = "where";

	/**
	 * NO_VALUE is the display text "N/A", not an XML name. The slash is not a valid character in
	 * an XML name, so this value can only appear as text or as attribute content.
	 */
	public static final String NO_VALUE = "N/A";
	public static final String SORT_ORDER_ATTIRBUTE = "sort-order";
	public static final String ASCENDING = "ascending";
	public static final String DESCENDING = "descending";
	public static final String TOTAL_ROWS = "total-rows";
	
	public static final String COMMIT = "commit";
	public static final String BATCH = "batch";
	public static final String TRUNCATE = "truncate";
	/**
	 * DELETE is "delete", which is separate from ON_DELETE, "on-delete". IGNORE_DUPS has a
	 * shortened constant name, but its value is the full "ignore-duplicates".
	 */
	public static final String DELETE = "delete";
	public static final String STATEMENT = "statement";
	public static final String SINGLE_INSERTS = "single-inserts";
	public static final String IGNORE_DUPS = "ignore-duplicates";
	public static final String IGNORE_FOREIGN = "ignore-foreign";
	public static final String SINGLE_COMMIT = "single-commit";
	public static final String NO_COMMIT = "no-commit";
	public static final String CONTINUE_ON_ERROR = "continue-on-error";
	public static final String RETRY_TIME = "retry-time";
	public static final String SET_TIMESTAMP = "set-timestamp";

	public static final String INSTANCE_ID = "instance-id";
	public static final String UPGRADE = "upgrade";
	/**
	 * ROWSET_NAME repeats the value of NAME, so both produce the same "name" tag and cannot be
	 * told apart in the XML. ROWSET_INFO, "rowset-info", is a distinct name.
	 */
	public static final String ROWSET_NAME = "name";
	/**
	 * ROWSETS, ROWSET and ROW are distinct full strings. Exact matching keeps them apart, even
	 * though all three begin with "row".
	 */
	public static final String ROWSETS = "rowsets";
	public static final String ROWSET = "rowset";
	public static final String ROW = "row";


}
