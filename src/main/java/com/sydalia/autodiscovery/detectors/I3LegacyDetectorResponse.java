package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.topology.Instance;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Detector response in the legacy text form: one block per instance, a "name value" line per
 * property (sorted by name) and an empty line after each block. An error gives a last line
 * "ERROR code description".
 */
public class I3LegacyDetectorResponse extends AbstractDetectorResponse {
    public I3LegacyDetectorResponse(String technology) {
        super(technology);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<List<Instance>> iter = getInstances().values().iterator(); iter.hasNext();) {
            for (Instance instance : iter.next()) {
                Map<String, String> properties = new TreeMap<String, String>(instance.getProperties());
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    sb.append(property.getKey()).append(" ").append(property.getValue()).append("\n");
                }
                sb.append("\n");
            }
        }
        I3Error error = getI3Error();
        if (error != null) {
            sb.append("ERROR ").append(error.getErrorCode()).append(" ")
                .append(I3XMLDetectorResponse.formatDescription(error)).append("\n");
        }
        return sb.toString();
    }
}
