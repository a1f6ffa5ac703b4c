package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The STS time slice size of each environment, read from the PW database's
 * PS_PWLI_STS_LOAD_INFORMATION table (environment id, slice size in seconds) and kept until
 * refresh. The row of DEFAULT_ENVID holds the size of every environment that has no row.
 */
public class SliceSizeDataManager
{
	public static final int DEFAULT_ENVID = -1;

	private static final String PW_POOL = "pw";
	private static final String SELECT_SLICE_SIZES = "SELECT PWLI_ENV_ID, PWLI_SLICE_SIZE FROM PS_PWLI_STS_LOAD_INFORMATION";

	private static SliceSizeDataManager m_instance = null;

	private Map<Integer, Integer> m_sliceSizes = null;

	private SliceSizeDataManager()
	{
	}

	public static synchronized SliceSizeDataManager getInstance()
	{
		if (m_instance == null)
			m_instance = new SliceSizeDataManager();
		return m_instance;
	}

	/**
	 * Drops the sizes read so far; the next getSliceSizeList reads the table again.
	 */
	public synchronized void refresh()
	{
		m_sliceSizes = null;
	}

	/**
	 * @return environment id to slice size, read once after start or refresh
	 */
	public synchronized Map<Integer, Integer> getSliceSizeList() throws PssInternalException
	{
		if (m_sliceSizes == null)
			m_sliceSizes = Collections.unmodifiableMap(load());
		return m_sliceSizes;
	}

	private static Map<Integer, Integer> load() throws PssInternalException
	{
		Map<Integer, Integer> sliceSizes = new HashMap<Integer, Integer>();
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection conn = cm.getConnection(PW_POOL);
		try
		{
			PreparedStatement stmt = conn.prepareStatement(SELECT_SLICE_SIZES);
			try
			{
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
					sliceSizes.put(Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)));
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "cannot read the environments slice sizes");
		}
		finally
		{
			cm.freeConnection(PW_POOL, conn);
		}
		return sliceSizes;
	}
}
