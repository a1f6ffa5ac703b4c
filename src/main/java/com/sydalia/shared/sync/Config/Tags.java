/*
 * Holds the XML element and attribute names read by the sync config wrappers, plus the recognised
 * values of the sync type attribute. The private constructor keeps it a pure constant holder.
 */
package com.sydalia.shared.sync.Config;

public class Tags {
	
/**
 * This class contains set of Tags, should be used to help with XML parsing.
 */
	private Tags() {}
	
	public static final String TABLE="table";
	/**
	 * The next six constants are values of this attribute, not tag names.
	 */
	public static final String SYNC_TYPE="sync_type";
	public static final String FULL_SYNC = "full";
	public static final String FULL_UPDATE_SYNC = "full_update";
	public static final String FULL_UPDATE_SYNC_WITHOUT_TIMES = "full_update_without_time";
	public static final String DIFF_SYNC = "diff";
	public static final String DIFF_KEEP_DELETED_SYNC = "diff_keep_deleted";
	public static final String DIFF_UPDATE_SYNC = "diff_update";
	/**
	 * Read from a node element, not from the table element, by SyncNode.getCommitRowsLimit.
	 */
	public static final String SYNC_COMMIT_ROWS_LIMIT="commit_rows_limit";
	
	public static final String GROUP="group";
	
	/**
	 * src and dst name both the node children of a table and, through COLUMN_SRC and COLUMN_DST,
	 * the attributes on each column pair child.
	 */
	public static final String SRC_NODE="src";
	public static final String DST_NODE="dst";
	public static final String SERVER="server";
	public static final String CONNRCTION_POOL="connection_pool";
	public static final String ALIAS="alias";
	public static final String HANDLER_TYPE="handler_type";	
	public static final String HANDLER_NAME="handler_name";	
	public static final String PRODUCT_CODE="product_code";
	
	public static final String SYNC_FIELDS="sync_fields";
	public static final String UPDATE_TIME="update_time";
	public static final String CREATE_TIME="create_time";
	public static final String DELETED="deleted";
	
	public static final String PK="pk";
	public static final String COLUMNS="columns";
	public static final String COLUMN_PAIR="column_pair";
	public static final String COLUMN_DST="dst";
	public static final String COLUMN_SRC="src";
	public static final String WHERE="where";
	public static final String DEPENDENCIES="dependencies";
}
