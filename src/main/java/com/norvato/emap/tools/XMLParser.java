package com.norvato.emap.tools;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Fetches an XML reply by HTTP GET (directly or through an HTTP proxy) and parses it into a DOM without namespaces,
 * so that tag names such as "q1:Code" are looked up as written; whitespace-only text is dropped. Null on failure.
 */
public class XMLParser {

	public static Document getXmlDoc(String url) {
		return getXmlDoc(url, null, 0);
	}

	public static Document getXmlDoc(String url, String proxyHost, int proxyPort) {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) (proxyHost == null ? u.openConnection()
					: u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))));
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				dropBlankText(doc.getDocumentElement());
				return doc;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static Document getXmlDoc(Context ctx, String url) {
		return getXmlDoc(url);
	}

	public static Document getXmlDoc(Context ctx, String url, String proxyHost, int proxyPort) {
		return getXmlDoc(url, proxyHost, proxyPort);
	}

	private static void dropBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				node.removeChild(child);
			else if (child.getNodeType() == Node.ELEMENT_NODE)
				dropBlankText(child);
			child = next;
		}
	}
}
