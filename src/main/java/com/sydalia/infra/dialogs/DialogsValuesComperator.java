package com.sydalia.infra.dialogs;

import com.sydalia.infra.dialogs.utils.DialogRulesComparator;

import java.util.Comparator;

import org.jdom.Element;

/**
 * Orders the rule elements of a dialog response by their id, as the rules were saved.
 */
public class DialogsValuesComperator implements Comparator<Element>
{

    private DialogRulesComparator m_comparator = new DialogRulesComparator();

    @Override
    public int compare(Element rule1, Element rule2)
    {
        return m_comparator.compare(rule1, rule2);
    }
}
