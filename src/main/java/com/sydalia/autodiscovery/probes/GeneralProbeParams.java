package com.sydalia.autodiscovery.probes;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a general probe run, one per GeneralProbeParam; equal sections are sent once.
 * toString gives every section between START_SECTION and END_SECTION, the form
 * GeneralProbeParser reads back.
 */
public class GeneralProbeParams implements ProbeParams {
	private List<GeneralProbeParam> m_params = new ArrayList<GeneralProbeParam>();

	public void addParam(GeneralProbeParam param) {
		if (!m_params.contains(param)) {
			m_params.add(param);
		}
	}

	public List<GeneralProbeParam> getParams() {
		return m_params;
	}

	public boolean isEmpty() {
		return m_params.isEmpty();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_params.size(); i++) {
			sb.append("START_SECTION\n").append(m_params.get(i).toString());
			if (sb.charAt(sb.length() - 1) != '\n') {
				sb.append("\n");
			}
			sb.append("END_SECTION\n");
		}
		return sb.toString();
	}
}
