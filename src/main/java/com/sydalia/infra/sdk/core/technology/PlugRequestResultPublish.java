package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.PublishParser;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Element;

/**
 * request a plug in from a product
 */
public class PlugRequestResultPublish extends PlugRequest {
	public PlugRequestResultPublish(GuiApi guiApi, TechnologyCode techCode, String productCode, String suffix, DbServer server) throws PssInternalException {
		super(guiApi, techCode, productCode, suffix, server);
	}

	@Override
	protected void analyzeResult(String result) throws PssInternalException {
		// The reply must begin with +SUCCESS. Any other reply is rejected with the full text in
		// the message.
		if (!result.startsWith("+SUCCESS")) {
			throw new InfraException(null, "result not started with success" + result);
		}

		// find the end of the status line
		int newLine = result.indexOf('\n');
		if (newLine == -1) {
			// no output
			throw new InfraException(null, "missing newline in publish result:\n" + result);
		}
		// The substring starts at the newline itself, so the XML is preceded by that character.
		String publishList = result.substring(newLine);
		parsePublishList(publishList);
	}

	/**
	 * parse publish list returned from the product. The list contains a list of things which will be published by the tech
	 *
	 * @param publishList
	 *        xml with publish list
	 */
	private void parsePublishList(String publishList) throws PssInternalException {
		// Only CRLF pairs are removed. Lone newlines remain in the XML text.
		publishList = publishList.replaceAll("\r\n", "");
		Element publish = XmlBuilderTraced.loadString(publishList).getRoot();
		// This dereferences the server, so a publish request needs a non-null server.
		PublishParser parser = new PublishParser(publish, getProductCode(), getTechnologyCode(), getServer().getProxy());
		parser.parse();
	}
}
