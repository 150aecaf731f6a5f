package com.norvato.emap.lbs;

import android.content.Context;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.tools.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RoutingService
 * This class can get the routing information.
 */
public class RoutingService {
	private static final String host = "http://mobile.map.hinet.net/GeoWebGateway/gateway.ashx?";

	 /**
     * getCHTRoutingUrl
     * 
     * @param String
     *            Type
     * @param String
     *            XList
     * @param String
     *            YList
     * @param String
     *            TunedDirection
     * @return String url
     */
	 public static String getCHTRoutingUrl(String type,String XList,String YList,String TunedDirection) {
	    	
	    	// Values are appended without URL encoding, so callers must pass strings already valid
	    	// in a query. For example, type "1" gives
	    	// "...Interface=GetCHTRouting&type=1&XList=..." ending in "&format=CML".
	    	String url = host + "Interface=GetCHTRouting" + "&type=" + type + "&XList=" + XList + "&YList=" + YList 
	    	+ "&TunedDirection=" + TunedDirection + "&format=CML";
	    	
	        return url;
	    }
	
	/**
     * getCHTRoutingServiceDoc
     * 
     * @param Context
     *            ctx
     * @param String
     *            url
     * @return Document doc
     */
	 public static Document getCHTRoutingServiceDoc(Context ctx,String url){
		//Transfer to XML Document
		Document doc = XMLParser.getXmlDoc(ctx, url);
		return doc;
		
	 }
	 
    /**
     * getCHTRoutingServiceDoc with proxy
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
	 public static Document getCHTRoutingServiceDoc(Context ctx,String url,String proxyip,int port){
		//Transfer to XML Document
		Document doc = XMLParser.getXmlDoc(ctx, url,proxyip,port);
		return doc;
		
	 }
	 
	 /**
     * getCHTRoutingServiceSummary
     * @param Document
     *            doc
     * @return GeoFeature  
     */
	 public static GeoFeature getCHTRoutingServiceSummary(Document doc){
		
		 GeoFeature feature;

			// Check Result
			if (doc.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE) {
				// Result is node , get Code
				if (doc.getElementsByTagName("Code").item(0).getFirstChild()
						.getNodeValue().equals("1")) {
					// Code = 1 -> Summary feature
					NodeList Summary = doc.getElementsByTagName("Summary");
					feature = new GeoFeature("Summary");
					// Summary children are read by position: child 1 is Distance and child 2 is
					// Time, and child 0 is skipped. Whitespace text nodes in the parsed document
					// would shift these positions.
					feature.addAttribute("Distance",Summary.item(0).getChildNodes().item(1).getFirstChild().getNodeValue()); // Add Distance.
					feature.addAttribute("Time",Summary.item(0).getChildNodes().item(2).getFirstChild().getNodeValue()); // Add Time.					
				} else {					
					// Code is compared as an exact string, so any value other than "1" (including
					// "01" or " 1") is treated as a failure and the Message text is returned
					// instead.
					feature = new GeoFeature("Message");
					feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
				}

			} else {
				// Result is not an element node
				feature = new GeoFeature("Message");
				feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
			}
	        
	        return feature;		
		 
	 }
	 
    /**
     * getCHTRoutingServicePointsMsg
     * This function checkes the code if is successful , then get the string Points
     * @param Document
     *            doc
     * @return GeoFeature feature  
     */
	 public static GeoFeature getCHTRoutingServicePointsMsg(Document doc){
		
		 GeoFeature feature;

			// Check Result
			if (doc.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE) {
				// Result is node , get Code
				if (doc.getElementsByTagName("Code").item(0).getFirstChild()
						.getNodeValue().equals("1")) {
					// Code = 1 -> Points feature
					feature = new GeoFeature("Points");
					feature.addAttribute("Points",doc.getElementsByTagName("Points").item(0).getFirstChild().getNodeValue());			
				} else {					
					feature = new GeoFeature("Message");
					feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
				}

			} else {
				// Result is not an element node
				feature = new GeoFeature("Message");
				feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
			}
	        
	        return feature;		
		 
	 }
	 
	 /**
	     * getCHTRoutingServiceRoadsMsg
	     * This function can parse the CML and get the node Road ,and analyze Road to a real feature of routing service
	     * @param Document
	     *            doc
	     * @return GeoFeature feature[]      
	     */
		 public static GeoFeature[] getCHTRoutingServiceRoadsMsg(Document doc){
			
			 GeoFeature [] feature;
			 // Only this parser checks for a null document; the others dereference doc directly.
			 if(doc!=null){
		     if (doc.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE){
		    	 if(doc.getElementsByTagName("Code").item(0).getFirstChild().getNodeValue().equals("1")){ 
		        
		    	NodeList Road = doc.getElementsByTagName("Road");  
		        // A success response with no Road elements yields an empty array, not a Message
		        // feature.
		        int RoutingCount = Road.getLength();      
		        feature = new GeoFeature[RoutingCount];  	

		            for (int i = 0; i < RoutingCount; i++) {
				     feature[i] = new GeoFeature("Name");
					 // UIDs are 1-based, so the first road is "routing1" and the third is
					 // "routing3".
					 feature[i].addAttribute("UID","routing"+(i+1));  	    			
		    	     // Road children are read by position: 0 Name, 1 X, 2 Y, 3 Distance, 4
		    	     // Direction.
		    	     feature[i].addAttribute("Name", Road.item(i).getChildNodes().item(0).getTextContent());// Add Name. 
		    	     feature[i].addAttribute("X", Road.item(i).getChildNodes().item(1).getFirstChild().getNodeValue());// Add X.
		    	     feature[i].addAttribute("Y", Road.item(i).getChildNodes().item(2).getFirstChild().getNodeValue());// Add Y.	 
		    	     feature[i].addAttribute("Distance", Road.item(i).getChildNodes().item(3).getFirstChild().getNodeValue());// Add Distance.
	    	    	 feature[i].addAttribute("Direction", Road.item(i).getChildNodes().item(4).getFirstChild().getNodeValue());// Add Direction.
	                 // X and Y must be decimal text; a NumberFormatException here abandons the
	                 // whole array.
	                 double x = Double.parseDouble(feature[i].getAttributeValue("X"));
		    	     double y = Double.parseDouble(feature[i].getAttributeValue("Y"));
		    	     GeoPoint g = new GeoPoint(x,y);
		    	     feature[i].setGeometry(g);	    	     			
	   }
		    	}else {
		    		// Code is not 1 -> return the server message
		    		 feature = new GeoFeature[1];
		    		 feature[0] = new GeoFeature("Message");
		    		 feature[0].addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
		    	     }   
		          }
			     else {
			    	// Result is not an element node
			    	 feature = new GeoFeature[1];
			    	 feature[0] = new GeoFeature("Message");
		    		 feature[0].addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
		    	     }
			 }
			 else {
				 // For a null document, the Message feature has no Message attribute, so callers
				 // must not rely on reading it.
				 feature = new GeoFeature[1];
				 feature[0] = new GeoFeature("Message");
			 }
			    return feature;
		     }  
		
		 /**
		     * whetherGetCode
		     * This function is used to return a boolean to indicate whether to get Code.
		     * @param Document
		     *            doc
		     * @return boolean true if Code is 1
		     */
			 public static boolean whetherGetCode(Document doc){
				 boolean hint=false;
			     // Applies the same Result and Code checks as the parsers, so callers can decide
			     // whether to read Roads or Points or read Message instead.
			     if (doc.getElementsByTagName("Result").item(0) != null && doc.getElementsByTagName("Result").item(0).getNodeType() == Node.ELEMENT_NODE){
			    	 if(doc.getElementsByTagName("Code").item(0).getFirstChild().getNodeValue().equals("1")){
			              hint=true;
			    	 }
			    	 else{
			    		 
			             hint=false;
			    	 }
			     }
			     else{
			    	 
			    	 hint=false;
			     }
			     return hint;
			 }
			    
			     
	 /**
     * getCHTRoutingServiceMsg
     * This function can parse the Message of Return to a GeoFeature.
     * @param Document
     *            doc
     * @return GeoFeature feature
     * 
     */
	 public static GeoFeature getCHTRoutingServiceMsg(Document doc){
		 
		 GeoFeature feature = new GeoFeature("Message");
		 // Reads the first Message whatever Code says; the document must contain a Message with
		 // text.
		 feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
		 return feature;	 
		 
	 }
	 	 
	 /**
     * getCHTRoutingServicePoints
     * This function takes the return XML and gets the value of "Points", which is a long string.
     * @param Document
     *            doc
     * 
     */
	 public static GeoFeature getCHTRoutingServicePoints(Document doc){
		 GeoFeature feature = new GeoFeature("Points");
		 // Points is kept as one raw string taken from the first text child only; a response
		 // without Points throws.
		 feature.addAttribute("Points",doc.getElementsByTagName("Points").item(0).getFirstChild().getNodeValue());
		 return feature;	 
		 
	 }
	 
	 /**
     * getCHTRoutingServiceRoads
     * This function can parse the CML and get the node Road ,and analyze Road to a real feature of routing service.
     * Return feature[].      
     */
	 public static GeoFeature[] getCHTRoutingServiceRoads(Context ctx,String url){
		        //get Road node 
		 		Document doc = XMLParser.getXmlDoc(ctx,url);
		        // Unlike getCHTRoutingServiceRoadsMsg, this skips the Result/Code checks and sets
		        // no UID. A failure response with no Road elements returns an empty array, and a
		        // null document throws.
		        NodeList Road = doc.getElementsByTagName("Road");  
		        int RoutingCount = Road.getLength();      
		        GeoFeature [] feature = new GeoFeature[RoutingCount]; 

		      for (int i = 0; i < RoutingCount; i++) {
			        feature[i] = new GeoFeature("Name");
			        // Get Name.
					feature[i].addAttribute("Name", Road.item(i).getChildNodes().item(0).getTextContent());
					// Get X.
			    	feature[i].addAttribute("X", Road.item(i).getChildNodes().item(1).getFirstChild().getNodeValue());
			    	 // Get Y.
			    	feature[i].addAttribute("Y", Road.item(i).getChildNodes().item(2).getFirstChild().getNodeValue());
			    	// Get Distance.
			    	feature[i].addAttribute("Distance", Road.item(i).getChildNodes().item(3).getFirstChild().getNodeValue());
			    	// Get Direction.
			    	feature[i].addAttribute("Direction", Road.item(i).getChildNodes().item(4).getFirstChild().getNodeValue());
			    		
			    	 //Use X & Y to set geometry for feature.	     			
			        double x = Double.parseDouble(feature[i].getAttributeValue("X"));
			        double y = Double.parseDouble(feature[i].getAttributeValue("Y"));
			        GeoPoint g = new GeoPoint(x,y);
			        feature[i].setGeometry(g);		 
			 }
		 
		return feature;	
	    }
	 
     /**
     * getTestDoc
     * This function is used for testing.
     */
		 public static Document getTestDoc(Context ctx,String url){
			//Transfer to XML Document
			Document doc = XMLParser.getXmlDoc(ctx, url);
			return doc;		
		 }
   
		  /**
	     * getTestMsg
	     * This function is used for testing.
	     */
		 public static GeoFeature getTestMsg(Document doc){		 
			 GeoFeature feature = new GeoFeature("Message");
			 feature.addAttribute("Message",doc.getElementsByTagName("Message").item(0).getFirstChild().getNodeValue());
			 return feature;		 
		 }
	 
}
