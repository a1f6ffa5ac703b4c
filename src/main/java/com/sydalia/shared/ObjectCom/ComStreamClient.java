/*
 * Sends an XML request under a message ID and hands back the reply as a raw input stream instead
 * of parsed XML.
 */
package com.sydalia.shared.ObjectCom;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;

import java.io.InputStream;

import org.jdom.Document;

	public class ComStreamClient  {

		protected String msgID;

		public ComStreamClient(String _msgID){
			this.msgID = _msgID;
		}
		
		public InputStream sendStream(Document msg) throws Exception {
			// A new requestor is built on every call, keyed by the stored message ID.
			ClientRequestor cq = new ClientRequestor( this.msgID);
			ClientData cd = new ClientData(msg);
			ClientData resp = cq.sendAndReceive(cd);
			return resp.getReturnedInputStream() ;
		}
	}
