package com.sydalia.autodiscovery.detectors.generic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ${property} placeholders of a template.
 */
class TemplateUtils {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * @return the names inside the placeholders, in order, each once
     */
    static String[] getInputProperties(String template) {
        List<String> names = new ArrayList<String>();
        if (template != null) {
            Matcher matcher = PLACEHOLDER.matcher(template);
            while (matcher.find()) {
                if (!names.contains(matcher.group(1))) {
                    names.add(matcher.group(1));
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
