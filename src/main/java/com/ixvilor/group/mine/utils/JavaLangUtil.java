/*
 * Parses a byte array as XML into a caller-supplied SAX ContentHandler and returns true only when
 * parsing finishes without an exception.
 */
package com.ixvilor.group.mine.utils;

import android.util.Xml;

import org.xml.sax.ContentHandler;

public class JavaLangUtil {
	
	public static boolean byteToContentHandler(byte[] authByte,ContentHandler contentHandler){
		if(contentHandler==null){throw new NullPointerException();}
		boolean flag = false;
		if(null!=authByte){
			// Decoded with the platform default charset; null or empty input returns false without
			// parsing.
			String xml= new String(authByte);
			if (xml != null && xml.length() != 0) {
				Logger.s("==\ufffd\ufffd\ufffd\ufffd==>>>>>>>>>>>" + xml);
	            try {
	                Xml.parse(xml, contentHandler);
	                flag = true;
	            } catch (Exception e) {
	                e.printStackTrace();
	                
	            }
	    	} 
		}
		return flag;
	}
}
