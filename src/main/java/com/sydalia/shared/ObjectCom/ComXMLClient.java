/*
 * Passes an XML document straight through the inherited sendXML and returns the XML reply.
 */
package com.sydalia.shared.ObjectCom;

import org.jdom.Document;

	public class ComXMLClient extends ComClient {

		public ComXMLClient(String _msgID){
			super( _msgID);
		}

		public Document send(Document msg) throws Exception {
			return this.sendXML(msg);
		}
	}
