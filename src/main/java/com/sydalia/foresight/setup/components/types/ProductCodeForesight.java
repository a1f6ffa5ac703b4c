/*
 * Identifies the Foresight product by the code "FS" and the folder name "foresight", and returns
 * null for its technology code.
 */
package com.sydalia.foresight.setup.components.types;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ProductCodeForesight extends ProductCode {
    public ProductCodeForesight() { super("FS"); }

    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException { return null; }

    @Override
    public String getProductFolder() throws PssInternalException { return "foresight"; }
}
