/*
 * Sends any object as XML through the inherited sendXML call and turns the XML reply back into an
 * object.
 */
package com.sydalia.shared.ObjectCom;

import org.jdom.Document;
import org.jdom.Element;

	public class ComMsgClient extends ComClient {

		public ComMsgClient(String _msgID){
			super( _msgID);
		}

		public ComMsgClient(String _msgID , String _alias){
			super( _msgID , _alias) ;
		}
		
		public Object send(Object msg) throws Exception {
			Element e = ClassFactoryHelper.encode(msg);
			Document d = new Document(e);
			Document retXml = this.sendXML(d);
			// The reply's root element is decoded the same way the request was encoded.
			return ClassFactoryHelper.decode(retXml.getRootElement());
		}
	}
