/*
 * Ordered list of an update's prerequisites, read from and written to a manifest's prerequisites
 * element, with queries over the members that name another update. Most queries scan the list and
 * return at the first match. isBundlingAllowed instead looks for any dynamic prerequisite on the
 * given id that forbids bundling. renameAll passes a rename on to every member so that stored ids
 * stay consistent.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

public class UpdatePrerequisites extends LinkedList<UpdatePrerequisite>
{
    private static final String ELEMENT_PREREQUISITES = "prerequisites";

    public UpdatePrerequisites()
    {
    }

    // xml
    public UpdatePrerequisites(Element manifest) throws PssInternalException
    {
        // A manifest without a prerequisites element yields an empty list.
        Element prerequisitesXml = manifest.getChild(ELEMENT_PREREQUISITES);
        if (prerequisitesXml == null)
        {
            return;
        }

        // Every child element is parsed whatever its name, and list order follows the XML order.
        // The factory throws on a child without the mandatory attributes.
        for (Object object : prerequisitesXml.getChildren())
        {
            Element prerequisiteXml = (Element) object;

            UpdatePrerequisite prerequisite = FactoryUpdatePrerequisite.produce(prerequisiteXml);

            add(prerequisite);
        }
    }

    /**
     * directBundle true keeps the bundle prerequisites, and false keeps the dynamic and mandatory
     * ones. The result is a new list that holds the same prerequisite objects.
     */
    public UpdatePrerequisites getPrerequisitesBundle(boolean directBundle) throws PssInternalException
    {
        UpdatePrerequisites bundles = new UpdatePrerequisites();

        for (UpdatePrerequisite prerequisite : this)
        {
            if (directBundle == prerequisite.isDirectBundle())
            {
                bundles.add(prerequisite);
            }
        }

        return bundles;
    }

    public Element toXml()
    {
        Element root = new Element(ELEMENT_PREREQUISITES);

        for (UpdatePrerequisite prerequisite : this)
        {
            root.addContent(prerequisite.toXml());
        }

        return root;
    }

    /**
     * True when any member that names another update is flagged as a sub-update. Mandatory members
     * are skipped.
     */
    public boolean isMainBundleForAny()
    {
        for (UpdatePrerequisite prerequisite : this)
        {
            if (prerequisite instanceof UpdatePrerequisiteAnotherUpdate == false)
            {
                continue;
            }

            UpdatePrerequisiteAnotherUpdate anotherUpdatePrerequisite = (UpdatePrerequisiteAnotherUpdate) prerequisite;

            if (anotherUpdatePrerequisite.isSubUpdate())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The same test, restricted to members whose id equals otherUpdate's id.
     */
    public boolean isMainBundleFor(Update otherUpdate)
    {
        for (UpdatePrerequisite prerequisite : this)
        {
            if (prerequisite instanceof UpdatePrerequisiteAnotherUpdate == false)
            {
                continue;
            }

            UpdatePrerequisiteAnotherUpdate anotherUpdatePrerequisite = (UpdatePrerequisiteAnotherUpdate) prerequisite;

            if (anotherUpdatePrerequisite.isSubUpdate() && anotherUpdatePrerequisite.getUpdateId().equals(otherUpdate.getId()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        for (UpdatePrerequisite up : this)
        {
            // Writes one prerequisite per line, each followed by a newline. An empty list gives an
            // empty string.
            result.append(up.toString() + "\n");
        }

        return result.toString();
    }

    /**
     * With onlyBundles, a member with a matching id must also be flagged as a sub-update. Without
     * it, a matching id is enough. Mandatory members never match.
     */
    public boolean requires(UpdateId updateId, boolean onlyBundles)
    {
        for (UpdatePrerequisite requisite : this)
        {
            if (requisite instanceof UpdatePrerequisiteAnotherUpdate == false)
            {
                continue;
            }

            UpdatePrerequisiteAnotherUpdate anotherUpdateRequisite = (UpdatePrerequisiteAnotherUpdate) requisite;

            if (anotherUpdateRequisite.getUpdateId().equals(updateId))
            {
                if (onlyBundles)
                {
                    if (anotherUpdateRequisite.isSubUpdate())
                    {
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only dynamic members with this id count, and any one that disallows bundling gives false. If
     * there is no such member, including when the list is empty, the result is true.
     */
    public boolean isBundlingAllowed(UpdateId updateId) throws PssInternalException
    {
        for (UpdatePrerequisite prerequisite : this)
        {
            if (prerequisite instanceof UpdatePrerequisiteDynamic == false)
            {
                continue;
            }

            UpdatePrerequisiteDynamic dynamic = (UpdatePrerequisiteDynamic) prerequisite;

            if (dynamic.getUpdateId().equals(updateId))
            {
                if (dynamic.isBundleAllowed() == false)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void renameAll(UpdateId fromId, UpdateId toId) throws PssInternalException
    {
        for (UpdatePrerequisite prerequisite : this)
        {
            prerequisite.renameAll(fromId, toId);
        }
    }
}
