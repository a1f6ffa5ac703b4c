package com.sydalia.shared.ddml.views;

import com.sydalia.shared.util.StringUtil;

import org.jdom.Element;

/**
 * A summary level of a statistics view: the statistics view's definition moved to another
 * level. Its name and the tables its query reads take that level's letter.
 */
public class SummaryView extends View {
	public SummaryView(Element inputView) {
		super(inputView);
	}

	/**
	 * @param levelLiteral the summary level letter, e.g. D
	 */
	public void setSummaryLevel(String levelLiteral) {
		String baseLevel = StatisticsView.getLevelLiteral(name);
		name = StringUtil.replaceSuffix(name, levelLiteral);
		if (asQuery != null) {
			// Every name ending in _<base level> (the base level's tables) moves to the new level.
			asQuery = asQuery.replaceAll("\\b(\\w+_)" + baseLevel + "\\b", "$1" + levelLiteral);
		}
	}
}
