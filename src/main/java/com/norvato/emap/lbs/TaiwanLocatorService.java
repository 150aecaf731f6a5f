package com.norvato.emap.lbs;

import android.content.Context;

import com.norvato.emap.tools.XMLParser;
import com.norvato.emap.tools.XMLValues;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * TaiwanLocatorService
 * This class can get the location  information.
 */
public class TaiwanLocatorService {
	private static final String host = "http://mobile.map.hinet.net/GeoWebGateway/gateway.ashx?";
  
	/**
     * LocateUrl
     * @param double
     *            X	
     * @param double 
     *            Y
     * @return String url
     */
	 public static String LocateUrl( double X,double Y) {
	    	String url;
	    	// No format parameter is sent, unlike the other gateway URLs built here.
	    	url = host + "Interface=Locate&X="+X+"&Y="+Y;
	        return url;
	    }

	 /**
     * LocateService
     * @param Context
     *            ctx
     * @param double
     *            X	
     * @param double 
     *            Y
     * @return LocateValues lv
     */
	 public static XMLValues.LocateValues LocateService(Context ctx,double X,double Y){
		 // When Result is not an element node, only _isNode is set; Code, Message, County and Town
		 // keep their defaults.
		 XMLValues.LocateValues lv = new XMLValues.LocateValues();
		 
			//Transfer to XML Document
			Document doc = XMLParser.getXmlDoc(ctx, LocateUrl(X,Y));
			 

			// Check Result
			if (doc.getElementsByTagName("Result").item(0) != null && doc.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE) {				
				lv._isNode = true;
				// All four elements must be present, Code and Message with text; County and Town are
				// read even when Code is not "1".
				lv.Code  = doc.getElementsByTagName("Code").item(0).getFirstChild().getNodeValue();
				lv.Message  = doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue();
				lv.County  = doc.getElementsByTagName("County").item(0).getTextContent();
				lv.Town  = doc.getElementsByTagName("Town").item(0).getTextContent();				
			} else {
				//Result is not node
				lv._isNode = false;
			}
	        
	        return lv;
	}
	 
	 
}
