/*
 * Static helpers that parse XML into namespace-aware DOM documents with external entity loading
 * turned off, serialize documents back to strings or files, and run XPath queries through Xalan.
 * The parse methods differ only in where the input comes from. The query methods build on one
 * another: selectSingleNode feeds selectSingleNodeEx, which feeds the value readers and
 * setNodeValue, and the Ex variants turn a missing node or value into a DOMToolsException or its
 * XPathException subclass. Value reading takes the first text or CDATA child of the selected node,
 * and writing changes the first child of a chosen type, rather than the node's whole text content.
 * No state is kept between calls.
 */
package com.oblevex.xmlutil.domtools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.NodeSet;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMTools {

	/**
	 * Xalan's XPath mode constants, exposed so callers can pass a mode to processXPath: SELECT
	 * yields the selected node-set, while MATCH only tests startNode against a pattern.
	 */
	public static final int SELECT=XPath.SELECT;
	public static final int MATCH=XPath.MATCH;

	/**
	 * Parses the document named by the first argument, or a built-in default URI when none is
	 * given, and prints its serialized form; any failure is printed as a stack trace.
	 */
	public static void main (String args[]) {
		try {
			Document doc = getDOMDocumentFromURI(args.length > 0 ? args[0] : "file:///C:\\TEMP\\Acord.xml");
			System.out.println(getXMLString(doc));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Serializes into memory with the OutputFormat's default encoding, then decodes the bytes with
	 * that same encoding so the returned characters match what was written.
	 */
	public static String getXMLString(Document doc)
	throws IOException {
		try {
			ByteArrayOutputStream xmlText = new ByteArrayOutputStream();
			OutputFormat of = new OutputFormat();
			of.setVersion("1.0");
			XMLSerializer serializer = new XMLSerializer();
			serializer.setOutputFormat(of);
			serializer.setOutputByteStream(xmlText);
			serializer.serialize(doc);
			return xmlText.toString(of.getEncoding());
		}
		catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Same as the one-argument form, but the given encoding drives both the bytes written and
	 * their decoding back to a String, so a charset name Java cannot decode surfaces as an
	 * IOException.
	 */
	public static String getXMLString(Document doc, String encoding)
		throws IOException {
		try {
			ByteArrayOutputStream xmlText = new ByteArrayOutputStream();
			OutputFormat of = new OutputFormat();
			of.setEncoding(encoding);
			of.setVersion("1.0");
			XMLSerializer serializer = new XMLSerializer();
			serializer.setOutputFormat(of);
			serializer.setOutputByteStream(xmlText);
			serializer.serialize(doc);
			return xmlText.toString(of.getEncoding());
		}
		catch (IOException e) {
			throw e;
		}
	}

	// Keeps the parser from resolving external entities
	private static void disableExternalEntities(DocumentBuilderFactory dbf)
		throws ParserConfigurationException {
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as EntityReference nodes in the tree rather than being
		// replaced by their text.
		dbf.setExpandEntityReferences(false);
	}

	public static Document getDOMDocumentFromURI(String URI)
		throws ParserConfigurationException, IOException, SAXException {

		Document doc;
			
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Every parse method builds a fresh factory and builder per call, set namespace-aware so
		// prefixed names keep their namespace URIs.
		dbf.setNamespaceAware(true);
		disableExternalEntities(dbf);
		DocumentBuilder db = dbf.newDocumentBuilder();		
		doc = db.parse(URI);
			
		return doc;
	}

	public static Document getDOMDocument(String xml)
		throws ParserConfigurationException, IOException, SAXException {

		Document doc;
			
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		disableExternalEntities(dbf);
		DocumentBuilder db = dbf.newDocumentBuilder();		
		// The StringReader supplies characters that are already decoded, so an encoding named in
		// the XML declaration does not change how the text is read.
		doc = db.parse(new InputSource(new StringReader(xml)));
			
		return doc;
	}

	public static Document getDOMDocument(String xml, String encoding)
		throws ParserConfigurationException, IOException, SAXException {

		Document doc;
			
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		disableExternalEntities(dbf);
		DocumentBuilder db = dbf.newDocumentBuilder();		
		// The string is encoded to bytes with the given charset, and the parser then decodes those
		// bytes itself, so a declaration naming a different charset can make non-ASCII characters
		// come out differently.
		doc = db.parse(new ByteArrayInputStream(xml.getBytes(encoding)));
			
		return doc;
	}

	public static Document getDOMDocument(InputStream xml)
		throws ParserConfigurationException, IOException, SAXException {
		Document doc;
			
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		disableExternalEntities(dbf);
		DocumentBuilder db = dbf.newDocumentBuilder();		
		doc = db.parse(xml);
			
		return doc;
	}


	public static void saveDocToFile(Document doc, String filename)
		throws IOException {
		// Opening the stream creates or truncates the file before serialization starts, so a
		// failed serialize can leave a partial or empty file; the finally block closes it either
		// way.
		FileOutputStream xmlText = new FileOutputStream(filename);

		try {
			OutputFormat of = new OutputFormat();
			of.setVersion("1.0");
			XMLSerializer serializer = new XMLSerializer();
			serializer.setOutputFormat(of);
			serializer.setOutputByteStream(xmlText);
			serializer.serialize(doc);
		}
		finally {
			xmlText.close();
		}

	}

	/**
	 * Evaluates xpath starting at startNode, returning a NodeList
	 * of nodes that match.  NodeList may be empty.
	 */
	public static NodeList processXPath(String xpath, Node startNode, int matchType)
	throws SAXException, TransformerException {

		XPathContext xpathSupport = new XPathContext();

		// Prefixes in the expression are resolved from the namespace declarations in scope at
		// startNode, so a prefix not declared there cannot be used in the query.
		PrefixResolver prefixResolver = new PrefixResolverDefault(startNode);
		XPath xp = new XPath(xpath, null, prefixResolver, matchType);
		XObject list = xp.execute(xpathSupport, startNode, prefixResolver);
		// In MATCH mode execute gives the match score of startNode, not a node-set.
		if (matchType == MATCH) {
			// A score equal to MATCH_SCORE_NONE means the pattern did not match and gives an empty
			// set; any other score gives a set holding only startNode.
			return (list.num() == XPath.MATCH_SCORE_NONE ? new NodeSet() : new NodeSet(startNode));
		}

		// SELECT mode expects the expression to yield a node-set, which is returned as a NodeList
		// that may be empty.
		return (list.nodelist());
	}

	public static Node selectSingleNode(Node startNode, String XPathQuery)
		throws TransformerException {

		Node node;
		// Returns the first matching node in document order, or null when nothing matches;
		// prefixes resolve against startNode.
		node = XPathAPI.selectSingleNode(startNode, XPathQuery);

		return node;
	}

	public static Node selectSingleNodeEx(Node startNode, String XPathQuery)
		throws TransformerException, XPathException {

		Node node;
		node = selectSingleNode(startNode, XPathQuery);
		if (node == null) {
			// Turns the null result into a checked exception whose message ends with the query,
			// for example "No matching node: /a/b".
			throw new XPathException("No matching node", XPathQuery);
		}
		return node;
	}
	
	public static String selectSingleNodeValue(Node startNode, String XPathQuery)
		throws TransformerException {

		Node node;
		node = selectSingleNode(startNode, XPathQuery);
		
		// A null node from a failed query passes straight to findChildVal, which returns null, so
		// here a missing node and a node without text look alike.
		return findChildVal(node);
	}
	
	// A convenience routine for finding the value of a node
	private static String findChildVal(Node node) {

		if ( node == null || !node.hasChildNodes() ) {
			return null;
		}

		NodeList childNodes = node.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			if ((childNodes.item(i).getNodeType() == Node.TEXT_NODE) ||
				(childNodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) ) {

				return childNodes.item(i).getNodeValue();
			}
		}
	
		return null;
	}

	public static String selectSingleNodeValueEx(Node startNode, String XPathQuery)
		throws TransformerException, DOMToolsException {

		Node node;
		// Unlike selectSingleNodeValue, a missing node raises XPathException, so null from this
		// method means the node exists but has no text or CDATA child.
		node = selectSingleNodeEx(startNode, XPathQuery);
		
		return findChildVal(node);
	}
	
	// Same as selectSingleNodeValueEx but throws an exception if the value is null
	public static String selectSingleNodeValueExNoNull(Node startNode, String XPathQuery)
		throws TransformerException, DOMToolsException {

		String value;
		
		value = selectSingleNodeValueEx(startNode, XPathQuery);
		if (value == null) {
			throw new DOMToolsException ("Failed to obtain non-null value: " + XPathQuery);	
		}
		
		return value;
	}
	
	/**
	 * This method looks for a node matching the XPath query.  If found, it sets the
	 * value of the first child of the matching node that has the given node type to value,
	 * or appends a new child with that value if the matching node has no children.
	 *
	 * This defaults to setting a text node.  If you want to set a cdata section, see
	 * overloaded method.
	 */
	public static void setNodeValue(Node startNode, String XPathQuery, String value)
		throws TransformerException, DOMToolsException {
			
		setNodeValue(startNode, XPathQuery, value, Node.TEXT_NODE);
	}


	/**
	 * Only the first child of nodeType is changed. If the node has children but none of that type,
	 * nothing changes and DOMToolsException is thrown; with no children, a new child is appended.
	 * For <a>old<!--c--></a> with TEXT_NODE, old becomes value and the comment stays.
	 */
	public static void setNodeValue(Node startNode, String XPathQuery, String value, short nodeType)
		throws TransformerException, DOMToolsException {

		Node node;

		node = selectSingleNodeEx(startNode, XPathQuery);

		if (node != null) {
			if (node.hasChildNodes()) {
				NodeList childNodes = node.getChildNodes();
				int i;

				for (i = 0; i < childNodes.getLength(); i++) {
					if (childNodes.item(i).getNodeType() == nodeType) {
						childNodes.item(i).setNodeValue(value);
						break;
					}
				}
				
				// On success the loop breaks with i below the length, so i reaching the length
				// means no child had the requested type.
				if (i >= childNodes.getLength()) {
					throw new DOMToolsException(
							"No child node matched node type: " + nodeType
					);	
				}

			}
			else {

				Node newNode=null;

				// Only text and CDATA children can be created; any other type is rejected before
				// the tree is touched.
				switch(nodeType) {
					case Node.TEXT_NODE:
						newNode = node.getOwnerDocument().createTextNode(value);
						break;
					case Node.CDATA_SECTION_NODE:
						newNode = node.getOwnerDocument().createCDATASection(value);
						break;
					default:
						throw new DOMToolsException("Unsupported node type: " + nodeType);
				}

				if (newNode == null) {
					throw new DOMToolsException("Unknown error allocating a new node");
				}
				node.appendChild(newNode);
			}
		}
		else {
			throw new DOMToolsException("Failure to obtain node reference");
		}
	}
}
