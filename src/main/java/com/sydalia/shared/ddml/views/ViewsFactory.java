package com.sydalia.shared.ddml.views;

import org.jdom.Element;

/**
 * Builds the view object of a view-definition element: a statistics view for type STATISTICS,
 * a materialized view when it has build or refresh clauses (or type MATERIALIZED), an indexed
 * view when it has unique cluster index columns (or type INDEXED), a plain view otherwise.
 */
public class ViewsFactory {
	public static final String STATISTICS = "STATISTICS";
	public static final String MATERIALIZED = "MATERIALIZED";
	public static final String INDEXED = "INDEXED";

	public static View createView(Element view) {
		String type = view.getAttributeValue(View.typeS);
		if (STATISTICS.equalsIgnoreCase(type))
			return new StatisticsView(view);
		if (MATERIALIZED.equalsIgnoreCase(type) || view.getAttribute(MaterializedView.m_buildS) != null
				|| view.getAttribute(MaterializedView.m_refrashS) != null)
			return new MaterializedView(view);
		if (INDEXED.equalsIgnoreCase(type) || view.getAttribute(IndexedView.uniqueClusterIndexColumnsS) != null)
			return new IndexedView(view);
		return new View(view);
	}
}
