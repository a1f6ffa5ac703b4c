/*
 * Turns the detector's technology, servers, instances and optional error into a JDOM element tree,
 * then prints it as XML text. toElement builds the tree, and formatDescription fills the error
 * description's placeholders. The legacy text response also calls formatDescription, so both forms
 * print the same description.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Detector response given as XML:
 * <pre>
 * &lt;detector-response technology="..."&gt;
 *   &lt;servers&gt;&lt;server mainServerName="..."/&gt;...&lt;/servers&gt;
 *   &lt;instances&gt;&lt;instance technology="..."&gt;&lt;property&gt;value&lt;/property&gt;...&lt;/instance&gt;...&lt;/instances&gt;
 *   &lt;error&gt;&lt;code&gt;...&lt;/code&gt;&lt;description&gt;...&lt;/description&gt;&lt;/error&gt;
 * &lt;/detector-response&gt;
 * </pre>
 * In the error description each %param% is replaced by the value of the error parameter.
 */
public class I3XMLDetectorResponse extends AbstractDetectorResponse {
    public I3XMLDetectorResponse() {
        super();
    }

    public I3XMLDetectorResponse(String technology) {
        super(technology);
    }

    public Element toElement() {
        Element root = new Element("detector-response");
        // The technology attribute is left out, rather than written empty, when no technology is
        // set.
        if (getTechnology() != null) {
            root.setAttribute("technology", getTechnology());
        }
        // The servers and instances elements are always added, even when they have no children.
        Element servers = new Element("servers");
        for (Server server : getServers()) {
            servers.addContent(server.toElement());
        }
        root.addContent(servers);
        Element instances = new Element("instances");
        // Instances are held in lists per map key; the lists are flattened into one instances
        // element in the map's iteration order.
        for (Iterator<List<Instance>> iter = getInstances().values().iterator(); iter.hasNext();) {
            for (Instance instance : iter.next()) {
                instances.addContent(instance.toElement());
            }
        }
        root.addContent(instances);
        I3Error error = getI3Error();
        if (error != null) {
            Element errorElement = new Element("error");
            errorElement.addContent(new Element("code").setText(error.getErrorCode()));
            errorElement.addContent(new Element("description").setText(formatDescription(error)));
            root.addContent(errorElement);
        }
        return root;
    }

    static String formatDescription(I3Error error) {
        // A null description becomes the text "null". Each %key% is replaced by its value, so
        // "Port %port% closed" with port=8080 gives "Port 8080 closed"; a null value is written as
        // "null".
        String description = String.valueOf(error.getDescription());
        Map<String, String> params = error.getErrorParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                description = description.replace("%" + param.getKey() + "%", String.valueOf(param.getValue()));
            }
        }
        return description;
    }

    public String toString() {
        // Raw format adds no indentation or line breaks.
        return new XMLOutputter(Format.getRawFormat()).outputString(toElement());
    }
}
