/*
 * Converts an XML response document into GeoFeature objects. The constructor takes the root and
 * builds the attribute-name list once from the first Schema element. Each query method reads Code
 * and Message first, storing the message in msg. If the code qualifies, it converts each child of
 * the first CMLInfo element through ToGeoFeature, which matches child tags against the schema
 * names and reads SysX and SysY into a TWD97_LL point. Results are null when the code fails or
 * when the CMLInfo text is "NULL" in any letter case.
 */
package com.norvato.emap.lbs;

import android.util.Log;

import com.norvato.emap.sdo.GeoFeature;
import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.SRID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CML2GeoFeature
{

	/**
	 * Overwritten by every method that reads Code; GetResultMessage falls back to the Information
	 * element when it is empty.
	 */
	String msg;
	Document document;
	Element root;
	/**
	 * Null when the document has no Schema; ToGeoFeature then returns null for every feature.
	 */
	String[] attrNames;

	public CML2GeoFeature(Document doc)
	{
		document = doc;
		root = document.getDocumentElement();
		attrNames = GetAttrName();
	}

	/** 
	 * 向CML Server取得之資料解析為GeoFeatures
	 * @return 地址、選擇近似地址功能、模糊地址查詢結果
	 */
	public GeoFeature[] GetAddress()
	{
		GeoFeature[] output = null;

		// A missing Code element throws NullPointerException, and non-numeric text throws
		// NumberFormatException.
		String codestring = ((Element) root.getElementsByTagName("Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);

		msg = ((Element) root.getElementsByTagName("Message").item(0)).getTextContent();

		// Accepts any positive code, while the other list methods require exactly 1.
		if (code > 0)
		{
			Element cmlInfo = GetCMLInfo();
			if (!cmlInfo.getTextContent().toUpperCase().equals("NULL"))
			{
				// The array is sized by all child nodes, and each one is cast to Element, so
				// CMLInfo must contain only element children, with no whitespace text between
				// them.
				output = new GeoFeature[cmlInfo.getChildNodes().getLength()];
				NodeList features = cmlInfo.getChildNodes();
				for (int i = 0; i < features.getLength(); i++)
				{
					Element featureElement = (Element) features.item(i);
					GeoFeature gfeature = ToGeoFeature(featureElement);
					output[i] = gfeature;
				}
			}
		}
		return output;
	}

	/**
	 * 將結果轉換成GeoFeature物件
	 * @return 轉換後之GeoFeature資料
	 */
	public GeoFeature GetPreciseAddress()
	{
		String codestring = ((Element) root.getElementsByTagName("Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);
		msg = ((Element) root.getElementsByTagName("Message").item(0)).getTextContent();

		GeoFeature gfeature;
		// On code 1 returns the first feature, or null for "NULL"; any other code returns a
		// feature named "Message" that carries msg, so a failure still yields a non-null result.
		if (code == 1)
		{
			Element cmlInfo = GetCMLInfo();
			if (cmlInfo.getTextContent().toUpperCase().equals("NULL"))
			{
				gfeature = null;
			}
			else
			{
				NodeList features = cmlInfo.getChildNodes();
				Element featureElement = (Element) features.item(0);
				gfeature = ToGeoFeature(featureElement);
			}
		}
		else
		{
			gfeature = new GeoFeature("Message");
			gfeature.addAttribute("Message", msg);
		}
		return gfeature;
	}

	/**
	 * 將結果轉換為GeoFeature陣列
	 * @return 轉換後的GeoFeature陣列資料
	 */
	public GeoFeature[] GetNearbyFeature()
	{
		GeoFeature[] output = null;

		String codestring = ((Element) root.getElementsByTagName("Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);
		msg = ((Element) root.getElementsByTagName("Message").item(0)).getTextContent();

		if (code == 1)
		{
			Element cmlInfo = GetCMLInfo();
			if (!cmlInfo.getTextContent().toUpperCase().equals("NULL"))
			{
				output = new GeoFeature[cmlInfo.getChildNodes().getLength()];
				NodeList features = cmlInfo.getChildNodes();
				for (int i = 0; i < features.getLength(); i++)
				{
					Element featureElement = (Element) features.item(i);
					GeoFeature gfeature = ToGeoFeature(featureElement);
					output[i] = gfeature;
				}
			}
		}
		return output;
	}

	/**
	 * Builds the feature from the caller's lon and lat rather than from the response, naming it
	 * from the first q1:SysName text with a fixed suffix; the point is made without an SRID
	 * argument.
	 */
	public GeoFeature GetGeoNearestAddressFeaturesQ1(double lon, double lat)
	{
		String codestring = ((Element) root.getElementsByTagName("q1:Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);
		msg = ((Element) root.getElementsByTagName("q1:Message").item(0)).getTextContent();

		GeoFeature feature;
		if (code == 1)
		{
			Element featureElement = (Element) root.getElementsByTagName("q1:SysName").item(0);
			feature = new GeoFeature(featureElement.getTextContent() + "附近");

			feature.addAttribute("X", String.valueOf(lon));
			feature.addAttribute("Y", String.valueOf(lat));

			feature.setGeometry(new GeoPoint(lon, lat));
		}
		else
		{
			feature = null;
		}
		return feature;
	}

	/**
	 * 將結果轉換為GeoFeature陣列
	 * @return 轉換後的GeoFeature資料
	 */
	public GeoFeature[] GetGeoFeatures()
	{
		GeoFeature[] output = null;

		String codestring = ((Element) root.getElementsByTagName("Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);
		msg = ((Element) root.getElementsByTagName("Message").item(0)).getTextContent();
		if (code == 1)
		{
			Element cmlInfo = GetCMLInfo();
			if (!cmlInfo.getTextContent().toUpperCase().equals("NULL"))
			{
				output = new GeoFeature[cmlInfo.getChildNodes().getLength()];

				NodeList features = cmlInfo.getChildNodes();
				for (int i = 0; i < features.getLength(); i++)
				{
					Element featureElement = (Element) features.item(i);
					GeoFeature gfeature = ToGeoFeature(featureElement);
					output[i] = gfeature;
				}
			}
		}
		return output;
	}

	//取得Schema內除SysX、SysY外之欄位名稱
	private String[] GetAttrName()
	{
		Element schema = GetSchema();
		String[] output = null;
		if (schema == null)
		{
			output = null;
		}
		else
		{
			// The size assumes the schema has exactly one SysX and one SysY and only element
			// children: six children including those two give four names.
			output = new String[schema.getChildNodes().getLength() - 2];

			int c = 0;
			for (int i = 0; i < schema.getChildNodes().getLength(); i++)
			{
				Element child = (Element) schema.getChildNodes().item(i);
				if (child.getTagName().toUpperCase().equals("SYSX") || child.getTagName().toUpperCase().equals("SYSY"))
				{
					continue;
				}

				// SysName is stored as NAME, SysId as ID, and every other tag in upper case, which
				// is the form ToGeoFeature compares against.
				if (child.getTagName().toUpperCase().equals("SYSNAME"))
				{
					output[c] = "NAME";
				}
				else if (child.getTagName().toUpperCase().equals("SYSID"))
				{
					output[c] = "ID";
				}
				else
				{
					output[c] = child.getTagName().toUpperCase();
				}
				
				Log.d("Test schema",output[c]);

				c++;
			}

		}
		return output;
	}

	private Element GetSchema()
	{
		return (Element) root.getElementsByTagName("Schema").item(0);
	}

	/**
	 * Returns the cached message when it is non-empty; otherwise reads the first Information
	 * element and caches its text.
	 */
	public String GetResultMessage()
	{
		String msg;
		if (this.msg != null && this.msg.length() > 0)
		{
			msg = this.msg;
		}
		else
		{
			Element msgElement = GetMsg();
			this.msg = msgElement.getTextContent();
			msg = this.msg;
		}
		return msg;
	}

	/**
	 * Compares node names case-sensitively against attrNames after turning q1:SysName into NAME; a
	 * missing q1:SysX or q1:SysY leaves that coordinate at 0.
	 */
	private GeoFeature ToGeoFeatureQ1(Element element)
	{
		if (attrNames == null || attrNames.length < 1)
		{
			return null;
		}

		GeoFeature feature = new GeoFeature("");

		double LLx = 0, LLy = 0;

		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Element attr = (Element) list.item(i);
			String attrName = attr.getNodeName();
			if (attrName.toUpperCase().equals("Q1:SYSNAME"))
			{
				attrName = "NAME";
			}
			for (String name : attrNames)
			{
				if (attrName.equals(name))
				{
					feature.addAttribute(name, attr.getTextContent());
					break;
				}
				if (attr.getNodeName().toUpperCase().equals("Q1:SYSX"))
				{
					LLx = Double.parseDouble(attr.getTextContent());
					break;
				}
				if (attr.getNodeName().toUpperCase().equals("Q1:SYSY"))
				{
					LLy = Double.parseDouble(attr.getTextContent());
					break;
				}
				
			}
		}

		GeoPoint p = new GeoPoint(LLx, LLy, SRID.TWD97_LL);

		feature.setGeometry(p);
		return feature;
	}

	private GeoFeature ToGeoFeature(Element element)
	{
		if (attrNames == null || attrNames.length < 1)
		{
			return null;
		}

		GeoFeature feature = new GeoFeature("");

		double LLx = 0, LLy = 0;

		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Element attr = (Element) list.item(i);
			String attrName = attr.getNodeName();
			// "Name" upper-cases to NAME, matching the schema's renamed SysName entry.
			if (attrName.toUpperCase().equals("SYSNAME"))
			{
				attrName = "Name";
			}
			for (String name : attrNames)
			{
				if (attrName.toUpperCase().equals(name))
				{
					if (attr.getTextContent().equals(null))
					{
						feature.addAttribute(name, "none");
					}
					else
					{
						// Empty text is stored as the attribute value "none".
						if (attr.getTextContent().equals(""))
						{
							feature.addAttribute(name, "none");
						}
						else
						{
							feature.addAttribute(name, attr.getTextContent());
						}
					}
					break;
				}
				// SysX, SysY and SysId never match attrNames, because the first two are excluded
				// and SysId is listed as ID. They reach these checks instead: the coordinates are
				// stored both as X and Y strings and parsed into the point, and the ID is stored
				// as "Id".
				if (attr.getNodeName().toUpperCase().equals("SYSX"))
				{
					feature.addAttribute("X", attr.getTextContent());
					LLx = Double.parseDouble(attr.getTextContent());
					break;
				}
				if (attr.getNodeName().toUpperCase().equals("SYSY"))
				{
					feature.addAttribute("Y", attr.getTextContent());
					LLy = Double.parseDouble(attr.getTextContent());
					break;
				}
				if (attr.getNodeName().toUpperCase().equals("SYSID"))
				{
					feature.addAttribute("Id", attr.getTextContent());
					break;
				}
			}
		}

		// A feature with no SysX or SysY is placed at 0 on that axis.
		GeoPoint p = new GeoPoint(LLx, LLy, SRID.TWD97_LL);
		feature.setGeometry(p);
		return feature;
	}

	/**
	 * Also refreshes msg from the first Message element.
	 */
	public int GetCode()
	{
		String codestring = ((Element) root.getElementsByTagName("Code").item(0)).getTextContent();
		int code = Integer.parseInt(codestring);

		msg = ((Element) root.getElementsByTagName("Message").item(0)).getTextContent();
		return code;
	}

	private Element GetMsg()
	{
		return (Element) root.getElementsByTagName("Information").item(0);

	}

	private Element GetCMLInfo()
	{
		return (Element) root.getElementsByTagName("CMLInfo").item(0);
	}
}
