/*
 * Tests an XPath engine over Axiom trees, which SNXPathNavigator builds from an XML string or from
 * a class-path resource. Queries are checked in several ways: whole node lists, selectSingleNode
 * with predicates and unions, and streaming with selectFirstNode and selectNextNode. Streaming
 * must back up from one step to the next, and in discard mode it removes the nodes it passes over.
 * The tests also cover prefix matching with and without namespace awareness, and the walk that
 * pairs each node with its path. The texts, stream and walk helpers turn results into strings for
 * comparison.
 */
package com.draritra.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.jaxen.UnresolvableException;
import org.jaxen.XPathSyntaxException;
import org.junit.Test;

public class SNXPathTest {

	/**
	 * Four c elements hold the a values 1 to 4, and the third c is empty, so a stream has to move
	 * from one c to the next and skip a c with no children.
	 */
	private static final String STREAM_XML =
			"<root><c><a>1</a><a>2</a></c><c><a>3</a></c><c/><c><a>4</a></c></root>";
	/**
	 * Both prefixes give elements with the local name item but different namespace URIs: 1 and 3
	 * are under p, 2 under q.
	 */
	private static final String NS_XML = "<root xmlns:p='urn:x' xmlns:q='urn:y'>"
			+ "<p:item>1</p:item><q:item>2</q:item><p:item>3</p:item></root>";

	private static String texts(List<?> nodes) {
		StringBuilder sb = new StringBuilder();
		for (Object node : nodes) {
			OMElement elem = (OMElement) node;
			String id = elem.getAttributeValue(new QName("id"));
			// An element's id attribute is used when present, otherwise its text. For example, <a
			// id='2'/> gives "2" and <a>3</a> gives "3".
			sb.append(id != null ? id : elem.getText()).append(' ');
		}
		// trim drops the trailing space, and an empty list gives "".
		return sb.toString().trim();
	}

	/** selectFirstNode, then selectNextNode until null, with the texts of the matches. */
	private static String stream(ISelectFirst xpath, Object context) throws Exception {
		List<Object> nodes = new ArrayList<Object>();
		// Works through the ISelectFirst interface, so any streaming selector can be checked the
		// same way.
		for (Object n = xpath.selectFirstNode(context); n != null; n = xpath.selectNextNode()) {
			nodes.add(n);
		}
		return texts(nodes);
	}

	@Test
	public void selectsInDocumentOrder() throws Exception {
		SNXPathNavigator nav =
				new SNXPathNavigator("<root><a id='1'/><b/><a id='2'/><c><a id='3'/></c></root>");
		Object doc = nav.getDocument();
		// Document order holds even for the third a, which is nested inside c.
		assertEquals("1 2 3", texts(new SNXPath("//a").selectNodes(doc)));
		// count returns a Double, so the expected value is written as 2.0.
		assertEquals(2.0, nav.parseXPath("count(/root/a)").evaluate(doc));
		assertEquals("2", new SNXPath("string(/root/a[2]/@id)").valueOf(doc));
	}

	@Test
	public void loadsClassPathResourceAndGivesNullForMissingOne() throws Exception {
		SNXPathNavigator nav = new SNXPathNavigator();
		// select.xml is read from the class path, and a missing resource gives null instead of an
		// exception.
		assertEquals("1", new SNXPath("string(/root/a/@id)").valueOf(nav.getDocument("select.xml")));
		assertNull(new SNXPathNavigator().getDocument("no-such-resource.xml"));
	}

	@Test(expected = XPathSyntaxException.class)
	public void badExpressionThrows() throws Exception {
		// The syntax error is thrown while constructing SNXPath, before any evaluation.
		new SNXPath("//a[");
	}

	@Test
	public void selectSingleNodeHonoursPredicates() throws Exception {
		Object doc = new SNXPathNavigator(STREAM_XML).getDocument();
		assertEquals("1", ((OMElement) new SNXPath("/root/c/a").selectSingleNode(doc)).getText());
		// c[2] is the second c, and its only a has the text 3.
		assertEquals("3", ((OMElement) new SNXPath("/root/c[2]/a").selectSingleNode(doc)).getText());
		// The union branch /root/x matches nothing, so the first node in document order still
		// comes from /root/c/a.
		assertEquals("1", ((OMElement) new SNXPath("/root/c/a | /root/x").selectSingleNode(doc)).getText());
		// The parentheses make the step run over the whole c node set, giving every a in document
		// order.
		assertEquals("1 2 3 4", texts(new SNXPath("(/root/c)/a").selectNodes(doc)));
	}

	@Test
	public void streamsMatchesBackingUpOverSteps() throws Exception {
		Object doc = new SNXPathNavigator(STREAM_XML).getDocument();
		SNXPath xpath = new SNXPath("/root/c/a");
		// The empty third c has no a, so the stream goes on from 3 to 4.
		assertEquals("1 2 3 4", stream(xpath, doc));
		assertNull(xpath.selectNextNode());
	}

	@Test
	public void streamsRelativeAndDescendantPaths() throws Exception {
		OMDocument doc = (OMDocument) new SNXPathNavigator(STREAM_XML).getDocument();
		// A relative path evaluated from the root element gives the same four matches.
		assertEquals("1 2 3 4", stream(new SNXPath("c/a"), doc.getOMDocumentElement()));
		assertEquals("1 2 3 4", stream(new SNXPath("//c/a"), doc));
		// A path with no match gives null from the first call.
		assertNull(new SNXPath("/root/x").selectFirstNode(doc));
		// Several context nodes: the first name match that fails the predicate is passed over.
		assertEquals("2", stream(new SNXPath("a[.='2']"), new SNXPath("/root/c").selectNodes(doc)));
	}

	@Test
	public void discardRemovesPassedOverNodes() throws Exception {
		OMDocument doc = (OMDocument) new SNXPathNavigator(
				"<root><a>1</a><b>x</b><a>2</a><b>y</b><a>3</a></root>").getDocument();
		SNXPath xpath = new SNXPath("/root/a");
		xpath.setDiscard(true);
		// While streaming, the b elements between matches are removed from the tree.
		assertEquals("1 2 3", stream(xpath, doc));
		assertEquals("<root><a>1</a><a>2</a><a>3</a></root>", doc.getOMDocumentElement().toString());
	}

	@Test
	public void prefixComparesQualifiedNameWithoutNamespaceAwareness() throws Exception {
		Object doc = new SNXPathNavigator(NS_XML).getDocument();
		// Without namespace awareness, p:item is compared as a qualified name, so only the two
		// p:item elements match.
		assertEquals("1 3", texts(new SNXPath("//p:item").selectNodes(doc)));
	}

	@Test
	public void prefixComparesNamespaceUriWhenNamespaceAware() throws Exception {
		Object doc = new SNXPathNavigator(NS_XML).getDocument();
		SNXPath xpath = new SNXPath("//n:item");
		// With namespace awareness the prefix n is resolved to urn:y, so it matches q:item even
		// though the prefix differs.
		xpath.setNamespaceAware(true);
		xpath.addNamespace("n", "urn:y");
		assertEquals("2", texts(xpath.selectNodes(doc)));
		// Streaming applies the same namespace rule as selectNodes.
		assertEquals("2", stream(xpath, doc));
	}

	@Test(expected = UnresolvableException.class)
	public void unboundPrefixThrowsWhenNamespaceAware() throws Exception {
		SNXPath xpath = new SNXPath("//z:item");
		xpath.setNamespaceAware(true);
		// The unbound prefix fails when the query is evaluated, not when it is constructed.
		xpath.selectNodes(new SNXPathNavigator(NS_XML).getDocument());
	}

	/** The node walk with paths: each node's path, followed by "=" and its text value when asked. */
	private static String walk(String xml, boolean withText) throws Exception {
		SNXPathNavigator nav = new SNXPathNavigator(xml);
		List<String> walk = new ArrayList<String>();
		for (SNXPathNodeWithPath n = nav.selectFirstNodeAndPath(); n != null;
				n = nav.selectNextNodeAndPath()) {
			walk.add(withText ? n.getPath() + "=" + n.getTextValue() : n.getPath());
		}
		return walk.toString();
	}

	@Test
	public void walksElementsAndAttributesWithPaths() throws Exception {
		// Each element comes first, then its attributes, then its children, in document order.
		assertEquals("[/root, /root/a, /root/a/@id, /root/c, /root/c/d, /root/c/d/e, /root/f]",
				walk("<root><a id='1'>one</a><c><d><e/></d></c><f/></root>", false));
	}

	@Test
	public void walkGivesNullTextForEmptyElementsAndParentPathForComments() throws Exception {
		// The empty element e gives null text, while an attribute gives its value.
		assertEquals("[/root=null, /root/a=one, /root/a/@id=1, /root/e=null, /root/f=two]",
				walk("<root><a id='1'>one</a><e/><f>two</f></root>", true));
		// The comment and the processing instruction give the parent's path followed by a slash,
		// "/root/".
		assertEquals("[/root, /root/, /root/a, /root/, /root/b]",
				walk("<root><!--note--><a>1</a><?pi x?><b/></root>", false));
	}
}
