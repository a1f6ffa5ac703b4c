/*
 * Checked exception for table rendering failures, with or without a wrapped cause.
 */
package com.sydalia.portal.uiObjects.tableRender.table;

@SuppressWarnings("serial")
public class TableRenderException extends Exception {

  public TableRenderException(
    String   message,
    Throwable e) {
      super(message, e);
    
  }

  public TableRenderException(
    String  message) {
      super(message);
    
  }
}
