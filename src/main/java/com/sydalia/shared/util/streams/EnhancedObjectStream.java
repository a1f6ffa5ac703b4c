/*
 * Converts objects to and from Java serialization bytes. getObjectAsStream serializes into a
 * DynamicBufferOutputStream and returns an InputStream over those bytes. getObjectFromStream reads
 * one object back from such a stream.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class EnhancedObjectStream  {

    public static void writeObjectToStream(Object object, OutputStream out) throws PssInternalException {
	try {
	    ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
	    objectOutputStream.writeObject(object);
	    // Closing the object stream flushes its buffered bytes. out is then closed too; for the
	    // in-memory buffer used by getObjectAsStream that does nothing, so its contents stay
	    // readable.
	    objectOutputStream.close();
	    out.close();
	}
	catch (Exception e) {
	    throw new InfraException(e,"failed serializing " + object.getClass().getName());
	}
    }

    public static InputStream getObjectAsStream(Object object) throws PssInternalException {
	DynamicBufferOutputStream out = new DynamicBufferOutputStream();
	writeObjectToStream(object, out);
	InputStream result = out.getResultInputStream();
	return (result);
    }
     
    public static Object getObjectFromStream(InputStream in) throws PssInternalException {
	try {
	    ObjectInputStream objectInputStream = new ObjectInputStream(in);
	    Object object = objectInputStream.readObject();
	    // This also closes the caller's stream.
	    objectInputStream.close();
	    return (object);
	}
	catch (Exception e) {
	    throw new InfraException(e,"failed getting object from stream");
	}
    }
}
