/*
 * Request message that collects DBAction entries through addDBAction; the two-argument overload
 * wraps its code and data and goes through the single-argument one.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.sync.Config.TableConfig;

public class SrcRequestMsgData extends SrcMsgData
{
    public SrcRequestMsgData()
    {
    }

    public SrcRequestMsgData(TableConfig _tc)
    {
        super(_tc);
    }

    public void addDBAction(DBAction dbAction)
    {
        m_actionVec.add(dbAction);
    }

    public void addDBAction(int action,DataInterface data)
    {
        addDBAction(new DBAction(action,data));
    }

}
