package com.norvato.emap.lbs;

import android.content.Context;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.tools.XMLParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * With the one-argument constructor, X and Y stay 0, so SmartRefinedQueryOrderByDistance would
 * order results around (0, 0).
 */
public class SmartRefinedQuery {
	private static final String host = "http://mobile.map.hinet.net/GeoWebGateway/gateway.ashx?";
    private String MixedQueryString;   // The input string.
    private double X = 0;               // X of the center.
    private double Y = 0;               // Y of the center.
    
     /**
     * SmartRefinedQuery without center
     */
    public SmartRefinedQuery(String MixedQueryString) {
    	
        this.MixedQueryString= MixedQueryString;
    }
    
    /**
     * SmartRefinedQuery with center for ordering
     */
    public SmartRefinedQuery(String MixedQueryString,double X,double Y) {
    	
        this.MixedQueryString= MixedQueryString;
        this.X = X;
        this.Y = Y;
    }
    
    /**
     * SmartRefinedQuery without center for ordering.
     */
    public GeoFeature[] SmartRefinedQuery() {
    	Document doc;
    	String url;
    	// The query is URL-encoded as UTF-8 before it goes into the URL, so "a b" is sent as
    	// "a+b".
    	url = SmartRefinedQueryUrl(ConvertEncoding(MixedQueryString,"utf8"));
    	doc = XMLParser.getXmlDoc(url);
        return getSmartRefinedQueryMsg(doc); 
    }
    
    /**
     * SmartRefinedQuery with center for ordering.
     */
    public GeoFeature[] SmartRefinedQueryOrderByDistance() {
    	Document doc;
    	String url;
    	url = SmartRefinedQueryUrl(ConvertEncoding(MixedQueryString,"utf8"),X,Y);
    	doc = XMLParser.getXmlDoc(url);
        return getSmartRefinedQueryMsg(doc);
    }
    
    /**
     * Build the SmartRefinedQuery url with MixedQueryString without center for ordering.
     * 
     * @param String MixedQueryString
     * @return String SmartRefinedQueryUrl         
     */ 
    public String SmartRefinedQueryUrl(String MixedQueryString) {
    	String url;
        // MixedQueryString is inserted as given, so it must already be encoded; pass the result of
        // ConvertEncoding.
        url = host + "Interface=SmartRefinedQuery" + "&MixedQueryString=" + MixedQueryString + "&format=CML" ;
        return url;
    }
    
    /**
     * Build the SmartRefinedQuery url with MixedQueryString and center for ordering.
     * 
     * @param String MixedQueryString , double x , double y
     * @return String SmartRefinedQueryUrl         
     */ 
    public String SmartRefinedQueryUrl(String MixedQueryString,double X,double Y) {
    	String url;
        // Doubles are appended through Double.toString: 121.5 becomes "121.5" and 0.0001 becomes
        // "1.0E-4".
        url = host + "Interface=SmartRefinedQueryOrderByDistance" + "&MixedQueryString=" + MixedQueryString + "&X=" + X + "&Y="+ Y + "&format=CML";
        return url;
    }
    
	/**
     * getSmartRefinedQueryDoc without proxy
     * 
     * @param Context
     *            ctx
     * @param String
     *            url
     * @return Document doc
     */
	 public  Document getSmartRefinedQueryDoc(Context ctx,String url){
		//Transfer to XML Document
		Document doc = XMLParser.getXmlDoc(ctx, url);
		return doc;
		
	 }
	 
    /**
     * getSmartRefinedQueryDoc with proxy
     * 
     * @param Context
     *            ctx
     * @param String
     *            url
     * @param String
     *            proxy ip
     * @param Int
     *            port
     * @return Document doc
     */
	 public  Document getSmartRefinedQueryDoc(Context ctx,String url,String proxyip,int port){
		//Transfer to XML Document
		Document doc = XMLParser.getXmlDoc(ctx, url,proxyip,port);
		return doc;
		
	 }
	 
	 public  GeoFeature[] getSmartRefinedQueryMsg(Document doc){
		 GeoFeature [] feature;
	     if(doc != null){
		  Element root = doc.getDocumentElement();
		 // Tags are searched under the document element, with the same Result and Code checks as
		 // the routing parsers.
		 if (root.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE){
	    	 if(root.getElementsByTagName("Code").item(0).getFirstChild().getNodeValue().equals("1")){
		        
	    	NodeList CMLInfo = root.getElementsByTagName("Feature");
	        int CMLInfoCount = CMLInfo.getLength();        
	        feature = new GeoFeature[CMLInfoCount];  	

	            for (int i = 0; i < CMLInfoCount; i++) {
	            	Node fItem = CMLInfo.item(i);
	    	     // Use each feature node to construct a GeoFeature
	        		feature[i] =new GeoFeature(((Element) fItem).getElementsByTagName("SysName").item(0).getTextContent().trim());
	        		feature[i].addAttribute("County", ((Element) fItem).getElementsByTagName("County").item(0).getTextContent());
	        		feature[i].addAttribute("Town", ((Element) fItem).getElementsByTagName("Town").item(0).getTextContent());
	                feature[i].addAttribute("X", ((Element) fItem).getElementsByTagName("SysX").item(0).getTextContent());
	                feature[i].addAttribute("Y", ((Element) fItem).getElementsByTagName("SysY").item(0).getTextContent());
	                // Double.valueOf ignores leading and trailing whitespace, so untrimmed
	                // coordinate text still parses; other non-numeric text throws.
	                GeoPoint g = new GeoPoint(Double.valueOf(feature[i].getAttributeValue("X")),Double.valueOf(feature[i].getAttributeValue("Y")));
	                feature[i].setGeometry(g);	    	     			
	  }
	    	}else {
	    		// Code is not 1 -> return the server message
	    		 feature = new GeoFeature[1];
	    		 feature[0] = new GeoFeature("Message");
	    		 // Uses the Message element's own text content, so an empty Message gives ""
	    		 // rather than an exception.
	    		 feature[0].addAttribute("Message",root.getElementsByTagName("Message").item(0).getTextContent());
	    	     }   
	          }
		     else {
		    	// Result is not an element node
		    	 feature = new GeoFeature[1];
		    	 feature[0] = new GeoFeature("Message");
	    		 feature[0].addAttribute("Message",root.getElementsByTagName("Message").item(0).getTextContent());
	    	     }
		 }
		 else {
			 feature = new GeoFeature[1];
			 feature[0] = new GeoFeature("Message");
			 // A null document is reported as a Message feature with the text "Failed".
			 feature[0].addAttribute("Message", "Failed");
		 }
		    return feature;
	}
/**
 * URL-encode a string with the given encoding.
 * 
 * @param String
 *            s & String h
 * @return the encoded string, or null if the encoding is unsupported
 */	 
	 private String ConvertEncoding(String s,String h){  
		  // On UnsupportedEncodingException this returns null, and string concatenation then puts
		  // the text "null" into the URL.
		  String newstr = null;  
		   try { 
		    newstr = URLEncoder.encode(s,h);  
		   } catch (UnsupportedEncodingException e) {
		    e.printStackTrace();  
		   }  
		   
		   return newstr;  
		
	}

}
