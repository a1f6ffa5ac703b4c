/*
 * Adds nothing to EntryInstanceNameValidate; its constructor only passes the setup process to the
 * parent.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOaInstanceNameValidate extends EntryInstanceNameValidate {

  public EntryOaInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }
}
