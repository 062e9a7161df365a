/*
 * Jaxen navigator over Axiom documents that also loads documents, from a file, stream, string or
 * classpath resource, through a DOM-capable Axiom factory. Loaded documents are also DOM Document
 * objects. The last loaded or created document is cached in fDocument. A stream given to the
 * constructor is parsed on the first getDocument() call. The parent, attribute and child axes are
 * overridden for Axiom nodes. When the all-nodes flag is on, the child axis also yields
 * attributes. That flag is switched on by the node-and-path walk, which is started by
 * selectFirstNodeAndPath.
 */
package com.draritra.xpath;

import com.google.common.collect.Iterators;
import com.google.common.io.ByteSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.impl.dom.DocumentImpl;
import org.apache.axiom.om.impl.dom.factory.OMDOMMetaFactory;
import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilder;
import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory;
import org.apache.axiom.om.util.StAXParserConfiguration;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.om.xpath.DocumentNavigator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jaxen.JaxenConstants;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.util.SingleObjectIterator;
import org.w3c.dom.Document;

public class SNXPathNavigator extends DocumentNavigator implements ISupportNodePath {

	/**
	 * Shared by all instances. The meta factory decides the node classes that loadDocument builds,
	 * and the document builder serves newDocument.
	 */
	private static final OMDOMMetaFactory fOmMetaFactory;
	private static final DOOMDocumentBuilderFactory fDOOMBuilderFactory;
	private static DOOMDocumentBuilder fDOOMDocumentBuilder;
	private static final int BUFFERED_INPUTSTREAM_SIZE = 32768;

	static{
		fOmMetaFactory = new OMDOMMetaFactory();
		fDOOMBuilderFactory = new DOOMDocumentBuilderFactory();
		try {
			// Parsing is set up to leave text uncoalesced, ignore external entities and replace
			// entity references. If building the document builder fails, the trace is printed and
			// fDOOMDocumentBuilder stays null.
			fDOOMBuilderFactory.setAttribute("javax.xml.stream.isCoalescing", Boolean.FALSE);
			fDOOMBuilderFactory.setAttribute("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
			fDOOMBuilderFactory.setAttribute("javax.xml.stream.isReplacingEntityReferences", Boolean.TRUE);
			fDOOMDocumentBuilder = (DOOMDocumentBuilder)fDOOMBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Only errors from the StAX builder are logged
		try {
			Logger logger = Logger.getLogger(StAXOMBuilder.class);
			logger.setLevel(Level.ERROR);
		}
		catch (Throwable t) {
			// Ignore because we might not have log4j on the classpath
		}
	}

	/**
	 * Source for lazy loading in getDocument(). It is read at most once, because after that
	 * fDocument is returned instead.
	 */
	private InputStream fInputStream;
	private OMDocument  fDocument;
	private boolean fNamespaceAware;
	/**
	 * When true, the child axis of an element also yields its attributes, ahead of its children.
	 */
	private boolean fIncludeAttrsInAllNodesStep = false;

	private StAXParserConfiguration fStAXParserConfiguration = null;

	private NodePathImpl fNodePathImpl;

	public SNXPathNavigator() {
		super();
	}

	public SNXPathNavigator(OMDocument doc) {
		super();
		fDocument = doc;
	}

	public SNXPathNavigator(InputStream is) {
		super();
		fInputStream = is;
	}
	
	public SNXPathNavigator(String xml) {
		super();
		// The string is encoded as UTF-8, the encoding XML assumes when none is declared.
		ByteSource source = ByteSource.wrap(xml.getBytes(StandardCharsets.UTF_8));
		// If opening the stream fails, fInputStream stays null and getDocument() then returns
		// null.
		try {
			fInputStream = source.openBufferedStream();
		} catch (IOException e) {
		}
	}
	
	public Document newDocument(){
		// The cast to OMDocument relies on the DOOM builder's document also being an Axiom
		// document. The result replaces any cached document.
		fDocument = (OMDocument)fDOOMDocumentBuilder.newDocument();
		return (Document)fDocument;
	}

	public Document getDocument(File f) throws Exception{
		fDocument = (OMDocument)getDocument(new FileInputStream(f));
		return (Document)fDocument;
	}
	
	public Document getDocument(InputStream is) throws Exception{
		fDocument = loadDocument(is);
		return (Document)fDocument;
	}

	/**
	 * The cached document takes priority. Otherwise the constructor's stream is parsed once. With
	 * neither, the result is null.
	 */
	@Override
	public Document getDocument() throws Exception{
		if (fDocument != null) return (Document)fDocument;
		if (fInputStream != null) { 
			fDocument = loadDocument(fInputStream);
			return (Document)fDocument;
		}
		return null;
	}

	protected OMDOMMetaFactory getMetaFactory() {
		return fOmMetaFactory;
	}

	public StAXParserConfiguration getParserConfiguration() {
		return fStAXParserConfiguration;
	}

	/**
	 * Set the StAXParserConfiguration used when loading documents
	 *
	 * @param saxpc StAXParserConfiguration, or null for the default
	 */
	public void setParserConfiguration(StAXParserConfiguration saxpc) {
		fStAXParserConfiguration = saxpc;
	}

	/**
	 * The builder uses the DOM-backed OM factory, which is what lets callers cast the result to a
	 * DOM Document.
	 */
	protected OMDocument loadDocument(InputStream in) throws Exception {
		XMLStreamReader reader;
		// A null fStAXParserConfiguration indicates that we want the default configuration
		if (fStAXParserConfiguration == null) {
			reader = StAXUtils.createXMLStreamReader(in);
		} else {
			reader = StAXUtils.createXMLStreamReader(fStAXParserConfiguration, in);
		}

		return new StAXOMBuilder(fOmMetaFactory.getOMFactory(), reader).getDocument();
	}

	/**
	 * The path names a resource on the thread's context class loader. Any failure, including from
	 * a missing resource, is printed and gives null.
	 */
	public Object getDocument(String path) {
		try{
			InputStream is = getBufferedInputStream(path);
			fDocument = loadDocument(is);
			return fDocument;
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	protected InputStream getBufferedInputStream(String fileName)
			throws Exception {
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();

		InputStream inputStream = classLoader.getResourceAsStream(fileName);

		return new BufferedInputStream(inputStream, BUFFERED_INPUTSTREAM_SIZE);
	}

	/**
	 * XPath strings parsed through this navigator become SNXPath objects, so they get the SN
	 * factory and steps.
	 */
	@Override
	public XPath parseXPath(String xpath) throws SAXPathException{
		return new SNXPath(xpath);
	}

	public void setAllNodesStepShouldReturnAttributes(boolean b) {
		fIncludeAttrsInAllNodesStep = b;
	}
	
	public boolean getAllNodesStepShouldReturnAttributes() {
		return fIncludeAttrsInAllNodesStep;
	}

	/**
	 * Builds prefix:localName, for example prefix "a" and local name "b" give "a:b". An element
	 * with no namespace or an empty prefix gives just "b".
	 */
	@Override
	public String getElementQName(Object object) {

		OMElement elem = (OMElement) object;
        String localName = elem.getLocalName();

        String prefix = null;
        
        OMNamespace namespace = elem.getNamespace();
        if (namespace != null)
        {
        	prefix = namespace.getPrefix();
        }
        
        if (prefix == null || "".equals(prefix)) {
            return localName;
        }

        return prefix + ":" + localName;
    }

	/**
	 * A DOOM document has no parent. Other Axiom nodes give their parent, and attributes give
	 * their owner element. Anything else falls back to the base navigator.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Iterator getParentAxisIterator(Object contextNode) throws UnsupportedAxisException {
		   if ( contextNode instanceof DocumentImpl ) {
	            return JaxenConstants.EMPTY_ITERATOR;
	        }
	        else if (contextNode instanceof OMNode) {
	        	return new SingleObjectIterator(((OMNode)contextNode).getParent());
	        } else if (contextNode instanceof OMAttribute) {
	        	return new SingleObjectIterator(((OMAttribute)contextNode).getOwner());
	        }
	        return super.getParentAxisIterator(contextNode);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Iterator getAttributeAxisIterator(Object contextNode) throws UnsupportedAxisException {

		Iterator i = null;
		if (isElement(contextNode)) {
			ArrayList<Object> attributes = new ArrayList<Object>();
			i = ((OMElement)contextNode).getAllAttributes();
			while (i != null && i.hasNext()) {
				attributes.add(i.next());
			}
			return attributes.iterator();
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Iterator getChildAxisIterator(Object contextNode) throws UnsupportedAxisException {
		if ( contextNode instanceof OMContainer ) {
			if (isElement(contextNode) && getAllNodesStepShouldReturnAttributes()) {
				Iterator attrs = getAttributeAxisIterator(contextNode);
				Iterator childElems = ((OMContainer)contextNode).getChildren();
				return Iterators.concat(attrs, childElems);
			} else {
				return ((OMContainer)contextNode).getChildren();
			}
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}

	@Override
	public Object getParentNode(Object contextNode) throws UnsupportedAxisException
	{
		// Null and documents have no parent. Attributes are checked before OMNode so they return
		// their owner element.
		if (contextNode == null || contextNode instanceof OMDocument) return null;
		if (contextNode instanceof OMAttribute)
		{
			return ((OMAttribute)contextNode).getOwner();
		}
		else if (contextNode instanceof OMNode)
		{
			return ((OMNode)contextNode).getParent();
		}

		return super.getParentNode(contextNode);
	}

	public void setNamespaceAware(boolean nsAware)
	{
		fNamespaceAware = nsAware;
	}
	
	public boolean isNamespaceAware()
	{
		return fNamespaceAware;
	}
	
	/**
	 * The first call turns the attribute flag on for good and starts a walk that uses a "." XPath.
	 * selectNextNodeAndPath depends on that walk and fails if this has not been called first.
	 */
	@Override
	public SNXPathNodeWithPath selectFirstNodeAndPath() throws Exception
	{
		if (fNodePathImpl == null)
		{
			setAllNodesStepShouldReturnAttributes(true);
			fNodePathImpl = new NodePathImpl(this, new SNXPath());
		}
		return fNodePathImpl.selectFirstNodeAndPath();
	}

	@Override
	public SNXPathNodeWithPath selectNextNodeAndPath() throws Exception
	{
		return fNodePathImpl.selectNextNodeAndPath();
	}
}
