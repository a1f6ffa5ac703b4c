package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Waraper for the meta-data of the support matrix table.
 * @see {@link Technology}
 * @see {@link TechnologyDAO}
 *
 */
public class SupportMatrixMetaData implements Serializable {


	private static final long serialVersionUID = -4238163913281122245L;
    /**
     * Time the support matrix table was last updated; null until it is set.
     */
    private Timestamp m_updateDate;

    public Timestamp getUpdateDate() {
        return m_updateDate;
    }
    public void setUpdateDate(Timestamp updateDate) {
        m_updateDate = updateDate;
    }
}
