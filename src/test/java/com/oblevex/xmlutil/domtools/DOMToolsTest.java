/*
 * Exercises DOMTools through JUnit: parsing XML from strings, streams and URIs, serializing and
 * saving documents, running XPath in select and match modes, and reading and writing node values
 * by XPath. Most tests parse small inline documents, while file-based cases go through a temporary
 * folder that the write helper fills. Several tests assert exact exception messages, so rewording
 * those messages in DOMTools breaks these tests.
 */
package com.oblevex.xmlutil.domtools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMToolsTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so files made by
	 * write never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stores the text as UTF-8 bytes in a new temporary file; callers turn the result into a path
	 * or a file URI.
	 */
	private File write(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void mainPrintsTheDocumentItIsGiven() throws Exception {
		String path = write("<a><b>x</b></a>").getPath();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints, and the finally block restores it so
		// that a throwing main cannot leave later tests writing into this buffer.
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DOMTools.main(new String[] { path });
		}
		finally {
			System.setOut(old);
		}
		// Only checks that the element markup appears, so a declaration or line break printed
		// around it does not fail the test.
		assertTrue(out.toString("UTF-8").contains("<a><b>x</b></a>"));
	}

	@Test
	public void parsesFromEachSource() throws Exception {
		Document doc = DOMTools.getDOMDocument("<p:r xmlns:p=\"urn:p\"><b>t</b></p:r>");
		assertEquals("urn:p", doc.getDocumentElement().getNamespaceURI());
		// The declaration names ISO-8859-1 while the Java string already holds é as a character;
		// both this overload and the one given the encoding explicitly must yield café.
		doc = DOMTools.getDOMDocument("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>");
		assertEquals("caf\u00e9", doc.getDocumentElement().getTextContent());
		doc = DOMTools.getDOMDocument("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>", "ISO-8859-1");
		assertEquals("caf\u00e9", doc.getDocumentElement().getTextContent());
		doc = DOMTools.getDOMDocument(new ByteArrayInputStream("<a>s</a>".getBytes("UTF-8")));
		assertEquals("s", doc.getDocumentElement().getTextContent());
		doc = DOMTools.getDOMDocumentFromURI(write("<a>u</a>").toURI().toString());
		assertEquals("u", doc.getDocumentElement().getTextContent());
	}

	@Test
	public void externalEntitiesAreNotExpanded() throws Exception {
		// The entity's system identifier points at a temp file holding SECRET, so that word shows
		// up in the serialized output only if the parser resolved the entity.
		String uri = write("SECRET").toURI().toString();
		Document doc = DOMTools.getDOMDocument(
				"<!DOCTYPE a [<!ENTITY e SYSTEM \"" + uri + "\">]><a>x&e;</a>");
		assertFalse(DOMTools.getXMLString(doc).contains("SECRET"));
	}

	@Test(expected = SAXException.class)
	public void malformedXmlThrows() throws Exception {
		DOMTools.getDOMDocument("<a>");
	}

	@Test
	public void serializesAndSaves() throws Exception {
		Document doc = DOMTools.getDOMDocument("<a>caf\u00e9</a>", "UTF-8");
		String xml = DOMTools.getXMLString(doc);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		assertTrue(xml.contains("<a>caf\u00e9</a>"));
		xml = DOMTools.getXMLString(doc, "ISO-8859-1");
		assertTrue(xml.contains("encoding=\"ISO-8859-1\"") && xml.contains("<a>caf\u00e9</a>"));

		File f = tmp.newFile();
		DOMTools.saveDocToFile(doc, f.getPath());
		assertEquals("caf\u00e9", DOMTools.getDOMDocumentFromURI(f.toURI().toString()).getDocumentElement().getTextContent());
	}

	@Test
	public void processXPathSelectsAndMatches() throws Exception {
		Document doc = DOMTools.getDOMDocument("<r><q:s xmlns:q=\"urn:q\"><q:b>1</q:b><q:b>2</q:b></q:s></r>");
		// With no whitespace between tags, the first child of r is the q:s element; the query's q
		// prefix is the one declared on that context node.
		Node s = doc.getDocumentElement().getFirstChild();
		assertEquals(2, DOMTools.processXPath("q:b", s, DOMTools.SELECT).getLength());
		assertEquals(0, DOMTools.processXPath("q:none", s, DOMTools.SELECT).getLength());

		doc = DOMTools.getDOMDocument("<p:root xmlns:p=\"urn:p\"><b>two</b></p:root>");
		Node b = doc.getDocumentElement().getFirstChild();
		// In MATCH mode the expression is tested as a pattern against b itself, so a fitting
		// pattern returns b and a non-fitting one such as c returns an empty list.
		NodeList hit = DOMTools.processXPath("p:root/b", b, DOMTools.MATCH);
		assertEquals(1, hit.getLength());
		assertSame(b, hit.item(0));
		assertEquals(0, DOMTools.processXPath("c", b, DOMTools.MATCH).getLength());
	}

	@Test
	public void selectsNodesAndValues() throws Exception {
		Document doc = DOMTools.getDOMDocument("<r><a>t</a><a>u</a><b><![CDATA[cd]]></b><c/></r>");
		assertEquals("t", DOMTools.selectSingleNode(doc, "//a").getTextContent());
		assertNull(DOMTools.selectSingleNode(doc, "//z"));
		// The plain lookup returns null for no match, while the Ex variant throws XPathException
		// naming the expression.
		assertEquals("No matching node: //z",
				assertThrows(XPathException.class, () -> DOMTools.selectSingleNodeEx(doc, "//z")).getMessage());

		assertEquals("t", DOMTools.selectSingleNodeValue(doc, "/r/a"));
		assertEquals("cd", DOMTools.selectSingleNodeValue(doc, "/r/b"));
		// The empty c and the missing z both give null here; the Ex variant keeps null for c but
		// throws for z, and NoNull rejects the null from c.
		assertNull(DOMTools.selectSingleNodeValue(doc, "/r/c"));
		assertNull(DOMTools.selectSingleNodeValue(doc, "/r/z"));
		assertNull(DOMTools.selectSingleNodeValueEx(doc, "/r/c"));
		assertThrows(XPathException.class, () -> DOMTools.selectSingleNodeValueEx(doc, "/r/z"));
		assertEquals("cd", DOMTools.selectSingleNodeValueExNoNull(doc, "/r/b"));
		assertEquals("Failed to obtain non-null value: /r/c",
				assertThrows(DOMToolsException.class, () -> DOMTools.selectSingleNodeValueExNoNull(doc, "/r/c")).getMessage());
	}

	@Test
	public void setsNodeValues() throws Exception {
		Document doc = DOMTools.getDOMDocument("<r><a>x<i/>y</a><b>t<![CDATA[old]]></b><c/><d/><e><i/></e></r>");
		// Element a holds text x, element i and text y; only the first text child is replaced, so
		// x becomes n and y stays.
		DOMTools.setNodeValue(doc, "/r/a", "n");
		assertEquals("n", DOMTools.selectSingleNode(doc, "/r/a").getFirstChild().getNodeValue());
		assertEquals("y", DOMTools.selectSingleNode(doc, "/r/a").getLastChild().getNodeValue());
		// With the CDATA type only the CDATA child is replaced, so the leading text t stays and
		// the content becomes tnew.
		DOMTools.setNodeValue(doc, "/r/b", "new", Node.CDATA_SECTION_NODE);
		assertEquals("tnew", DOMTools.selectSingleNode(doc, "/r/b").getTextContent());
		// Elements without children get a new child of the requested type: text by default, CDATA
		// when asked.
		DOMTools.setNodeValue(doc, "/r/c", "v");
		assertEquals(Node.TEXT_NODE, DOMTools.selectSingleNode(doc, "/r/c").getFirstChild().getNodeType());
		DOMTools.setNodeValue(doc, "/r/d", "w", Node.CDATA_SECTION_NODE);
		assertEquals(Node.CDATA_SECTION_NODE, DOMTools.selectSingleNode(doc, "/r/d").getFirstChild().getNodeType());
		assertEquals("v", DOMTools.selectSingleNodeValue(doc, "/r/c"));
		assertEquals("w", DOMTools.selectSingleNodeValue(doc, "/r/d"));

		// Element e has no text child of type 3 to replace, and comment nodes (type 8) are refused
		// outright.
		assertEquals("No child node matched node type: 3",
				assertThrows(DOMToolsException.class, () -> DOMTools.setNodeValue(doc, "/r/e", "z")).getMessage());
		assertEquals("Unsupported node type: 8",
				assertThrows(DOMToolsException.class, () -> DOMTools.setNodeValue(doc, "//i", "z", Node.COMMENT_NODE)).getMessage());
	}
}
