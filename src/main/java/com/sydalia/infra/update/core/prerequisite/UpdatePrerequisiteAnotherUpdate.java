/*
 * Common base for prerequisites that name another update by id. It carries a flag saying whether
 * that update is a sub-update, and handles the key, XML text, is-sub-update attribute and renaming
 * shared by the bundle and dynamic kinds.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class UpdatePrerequisiteAnotherUpdate extends UpdatePrerequisite
{
    private UpdateId m_updateId;
    private boolean m_isSubUpdate = false;

    public UpdatePrerequisiteAnotherUpdate(UpdateId updateId, boolean isSubUpdate) throws PssInternalException
    {
        m_updateId = updateId;
        m_isSubUpdate = isSubUpdate;
    }

    public UpdateId getUpdateId()
    {
        return m_updateId;
    }

    public boolean isSubUpdate()
    {
        return m_isSubUpdate;
    }

    @Override
    public String getKey()
    {
        // The key is the class's simple name plus the id, for example 'UpdatePrerequisiteBundle'
        // followed by the id.
        return super.getKey() + " " + m_updateId.toString();
    }

    @Override
    public Element toXml()
    {
        Element root = super.toXml();
        root.setText(m_updateId.toString());
        root.setAttribute(FactoryUpdatePrerequisite.ELEMENT_IS_SUB_UPDATE, Boolean.toString(m_isSubUpdate));
        return root;
    }

    @Override
    public void renameAll(UpdateId fromId, UpdateId toId)
    {
        // Only an id equal to fromId is replaced. Any other id stays as it is.
        if (m_updateId.equals(fromId))
        {
            m_updateId = toId;
        }
    }
}
