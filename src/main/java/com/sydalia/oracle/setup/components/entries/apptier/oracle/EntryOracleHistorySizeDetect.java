/*
 * Offers oracle-history-size as a table choice, with one row of code and localized text for each
 * size type from FactoryOracleHistorySize, and OracleHistorySize4 as the default.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize4;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOracleHistorySizeDetect extends CollectionEntryDetectTable {
  public EntryOracleHistorySizeDetect(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "oracle-history-size";
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException {
    return true;
  }

  @Override
  protected void handleDefaults() throws PssInternalException {
    // The key is written out here rather than taken from getRequiredField, though both give
    // oracle-history-size, and the default is a type object, not its code string.
    getDefaults().setDefaultValue("oracle-history-size", new OracleHistorySize4());
  }

  @Override
  protected void buildTable() throws PssInternalException {
    UiLanguage uiLanguage = new UiLanguage(getParameters());
    // The value column is oracle-history-size and the display column is
    // oracle-history-size-display.
    setNames(getRequiredField(), getRequiredField() + "-display");
    for (OracleHistorySize size : new FactoryOracleHistorySize().getAllTypes()) {
      // The stored value is the type code, and the shown text follows the UI language read from
      // the parameters.
      addRow(size.getCode(), size.getResourceText(uiLanguage));
    }
  }
}
