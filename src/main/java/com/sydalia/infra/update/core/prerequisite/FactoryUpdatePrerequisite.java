/*
 * Builds the prerequisite object described by one prerequisite XML element, reading back what the
 * bundle and dynamic prerequisites write in toXml. Only a bundle or a dynamic prerequisite is ever
 * produced.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.prerequisite.type.UpdatePrerequisiteType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class FactoryUpdatePrerequisite
{
    public static final String ELEMENT_BUNDLED = "bundled";
    public static final String ELEMENT_BUNDLING_ALLOWED = "bundling-allowed";

    public static final String ELEMENT_DEPENDENCY = "dependency";
    public static final String ELEMENT_IS_SUB_UPDATE = "is-sub-update";

    public static UpdatePrerequisite produce(Element updateXml) throws PssInternalException
    {
        // The element's text is the required update's id. bundled is mandatory, and is-sub-update
        // defaults to false.
        UpdateId updateId = new UpdateId(updateXml.getText());

        boolean bundled = XMLUtility.getAttributeMandatoryAsBoolean(updateXml, ELEMENT_BUNDLED);

        boolean isSubUpdate = XMLUtility.getAttributeAsBooleanWithDefault(updateXml, ELEMENT_IS_SUB_UPDATE, false);

        if (bundled)
        {
            return new UpdatePrerequisiteBundle(updateId, isSubUpdate);
        }

        // dynamic update
        boolean allowBundling = XMLUtility.getAttributeMandatoryAsBoolean(updateXml, ELEMENT_BUNDLING_ALLOWED);

        // Only non-bundled elements must carry bundling-allowed and a dependency code.
        // UpdatePrerequisiteType turns that code into the server-mapping type.
        String dependencyCode = XMLUtility.getAttributeMandatory(updateXml, ELEMENT_DEPENDENCY);

        UpdatePrerequisiteType type = UpdatePrerequisiteType.produce(dependencyCode);

        return new UpdatePrerequisiteDynamic(updateId, isSubUpdate, allowBundling, type);
    }
}
