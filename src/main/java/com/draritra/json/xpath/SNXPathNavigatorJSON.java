package com.draritra.json.xpath;

import com.draritra.xpath.ISupportNodePath;
import com.draritra.xpath.SNXPathNodeWithPath;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.json.Json;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonParser;

import org.jaxen.DefaultNavigator;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenConstants;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.util.FollowingSiblingAxisIterator;
import org.jaxen.util.PrecedingSiblingAxisIterator;
import org.jaxen.util.SingleObjectIterator;

/**
 * Methods needed for Navigation over JSON data
 */
public class SNXPathNavigatorJSON extends DefaultNavigator implements ISupportNodePath {

    /**
     * Root element for this navigator. Only the InputStream constructor and getDocument(String)
     * assign it.
     */
    private Object fDocument;

    /**
     * One parser per navigator. Every Element pulls events from it, so lazy parsing advances in
     * document order.
     */
    private JsonParser fParser;

    private Element fRoot;

    /**
     * Element that the next parser event attaches to.
     */
    private Element fCurrElem;

    /**
     * Open objects and arrays. After a scalar value the cursor returns to the top of this stack.
     */
    private Stack<Element> fStack = new Stack<Element>();

    private ISupportNodePath.NodePathImpl fNodePathImpl;

    private JsonProvider fProvider = JsonProvider.provider();
    
    public SNXPathNavigatorJSON() {

    }

    public SNXPathNavigatorJSON(InputStream is) {
        try {
            fDocument = getDocument(is);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    @Override
    public Object getDocument() throws Exception {
        return fDocument;
    }
    
    /**
     * Returns null for a null stream or empty input. The result is not stored in fDocument.
     */
    public Object getDocument(InputStream is) throws Exception {    
        
        if (is != null) {
            JsonParser parser = Json.createParser(is);
            if (!parser.hasNext()) {                
                return null;
            }
            return parseDocumentNode(parser);
        }
        
        return null;
    }

    private Object parseDocumentNode(JsonParser parser) {
        if (!parser.hasNext()) {
            return null;
        }

        fParser = parser;
        // A new document starts a new tree, so the previous one's root, cursor and stack go.
        fRoot = null;
        fCurrElem = null;
        fStack.clear();
        JsonParser.Event[] stopEvents = {JsonParser.Event.START_OBJECT, JsonParser.Event.KEY_NAME,
                JsonParser.Event.END_OBJECT};
        // For an object document the first event is START_OBJECT, which builds the root and stops
        // there. The rest of the input stays unparsed until elements ask for it.
        advanceParserStateToEvent(stopEvents);
        return getDocumentNode(null);
    }
    
    @Override
    public Object getDocument(String uri) throws FunctionCallException {
        try {
            // The argument is opened as a URL, or else as a classpath resource. Any failure is
            // wrapped in FunctionCallException.
            fParser = getParser(uri);
            if (!fParser.hasNext()) {
                return null;
            }

            fDocument = parseDocumentNode(fParser);

            return fDocument;

        } catch (Exception e) {
            throw new FunctionCallException(e);
        }
    }

    /**
     * This method is the meat of the provided Navigator. Given current location in the
     * JsonParser and the current Element in the tree, advance the JsonParser until the next event
     * is in the stopEvent. Some of this advancement may create and buld Elements so that they can be
     * iterated over.
     */
    void advanceParserStateToEvent(JsonParser.Event[] stopEvents) {
        // Each event updates the tree before the stop check, so on return the stop event's effect
        // is already visible. The method also returns when input ends.
        List<JsonParser.Event> stopList = Arrays.asList(stopEvents);

        JsonParser.Event currentEvent;
        while (fParser.hasNext()) {

            currentEvent = fParser.next();

            // Example: {"a":[1,2]} gives the root doc with child a; a is marked as an array and
            // has two children, also named a, with values 1 and 2. After END_ARRAY the cursor is
            // back on doc.
            switch (currentEvent) {
                case START_OBJECT:
                    if (fCurrElem == null) {
                        // create a document root element and make it current
                        fCurrElem = new Element("doc");
                        fCurrElem.setNavigator(this);
                        fRoot = fCurrElem;
                    } else if (fCurrElem.isArray()) {
                        // if currElem is an array and the event is START_OBJECT, the JSON object
                        // conforms to the tree structure and we thus create another Element so that
                        // fCurrElement corresponds to the object represented by this START_OBJECT
                        String name = fCurrElem.getName();
                        Element newElem = new Element(name);
                        newElem.setNavigator(this);
                        fCurrElem.addChild(newElem);
                        fCurrElem = newElem;
                    }
                    // A keyed object reuses its key's element rather than adding one, so
                    // {"o":{"p":1}} gives doc > o > p.
                    fStack.push(fCurrElem);
                    break;

                case END_OBJECT:
                    // if the parser has hit an END_OBJECT currElem should be an object, not an
                    // array so no need to make any additional structural chages. However, pop the
                    // stack and set the current element to the one last encountered
                    fCurrElem.setComplete();
                    fStack.pop();
                    // When the root closes, the stack empties and the cursor stays on the root.
                    if (!fStack.isEmpty()) {
                        fCurrElem = fStack.peek();
                    }
                    break;

                case START_ARRAY:
                    if (fCurrElem == null) {
                        throw new IllegalStateException(
                                "JSON input starting with a JSON Array is not supported");
                    } else if (fCurrElem.isArray()) {
                        // since fCurrElement is an array and we have hit a START_ARRAY event,
                        // create a new fCurrElement and assign it correct structural relationship
                        String name = fCurrElem.getName();
                        Element newElem = new Element(name);
                        newElem.setNavigator(this);
                        fCurrElem.addChild(newElem);
                        fCurrElem = newElem;
                    }

                    // this is an array...set currElem to be and array and push it onto the stack
                    fCurrElem.setArray();
                    fStack.push(fCurrElem);
                    break;

                case END_ARRAY:
                    // fCurrElement is not necessarily an array here as can be seen with the
                    // structure doc.foo.baz.val. when we get to the end of the array, do nothing on
                    // the tree structure, just pop the stack record the last element on the stack.
                    fCurrElem.setComplete();
                    fStack.pop();
                    fCurrElem = fStack.peek(); 
                    break;

                case KEY_NAME:
                    // The KEY_NAME is the name of the object so assign it to a new Element. We know
                    // that fCurrElem is an object by virtue of having seen this KEY_NAME event
                    String name = fParser.getString();
                    Element newChild = new Element(name);
                    newChild.setNavigator(this);
                    fCurrElem.addChild(newChild);
                    fCurrElem = newChild;
                    break;

                case VALUE_STRING:
                    // Turn the String into a JsonValue
                    // If fCurrElem is an array, addChild to this value and leave fCurrElement where
                    // it is; otherwise we are done with this fCurrElem (by virtue of reaching the
                    // end of this string) so set fCurrElem to the next thing on top of the stack.
                    String value = fParser.getString();
                    String stringKey = fCurrElem.getName();
                    // A one-entry object is built only to obtain a JsonString from the provider,
                    // keyed by the element name.
                    JsonValue jv = fProvider.createObjectBuilder().add(stringKey, value).build()
                            .getJsonString(stringKey);

                    if (fCurrElem.isArray()) {
                        fCurrElem.addChild(createNewElement(fCurrElem, jv));
                    } else {
                        fCurrElem.setValue(jv);
                        // The stack top is the enclosing object, because the keyed element was not
                        // pushed.
                        fCurrElem = fStack.peek();
                    }
                    break;

                case VALUE_NUMBER:
                    // Turn the number into a JsonValue
                    String s = fParser.getString();
                    String numberKey = fCurrElem.getName();
                    // BigDecimal keeps the number's exact text, so 1.10 keeps a scale of 2.
                    BigDecimal number = new BigDecimal(s);
                    jv = fProvider.createObjectBuilder().add(numberKey, number).build()
                            .getJsonNumber(numberKey);

                    if (fCurrElem.isArray()) {
                        fCurrElem.addChild(createNewElement(fCurrElem, jv));
                    } else {
                        fCurrElem.setValue(jv);
                        fCurrElem = fStack.peek();
                    }
                    break;

                case VALUE_TRUE:
                    if (fCurrElem.isArray()) {
                        fCurrElem.addChild(createNewElement(fCurrElem, JsonValue.TRUE));
                    } else {
                        fCurrElem.setValue(JsonValue.TRUE);
                        fCurrElem = fStack.peek();
                    }
                    break;

                case VALUE_FALSE:
                    if (fCurrElem.isArray()) {
                        fCurrElem.addChild(createNewElement(fCurrElem, JsonValue.FALSE));
                    } else {
                        fCurrElem.setValue(JsonValue.FALSE);
                        fCurrElem = fStack.peek();
                    }
                    break;

                case VALUE_NULL:
                    if (fCurrElem.isArray()) {
                        fCurrElem.addChild(createNewElement(fCurrElem, JsonValue.NULL));
                    } else {
                        fCurrElem.setValue(JsonValue.NULL);
                        fCurrElem = fStack.peek();
                    }
            }

            if (stopList.contains(currentEvent)) {
                return;
            }
        }
    }

    /**
     * Array items take the current element's name. They are complete at creation because setValue
     * marks them.
     */
    private Element createNewElement(Element currentElement, JsonValue value) {
        String name = fCurrElem.getName();
        Element newElem = new Element(name);
        newElem.setNavigator(this);
        newElem.setValue(value);
        return newElem;
    }

    @Override
    public Object getDocumentNode(Object contextNode) {
        // Once a document has been parsed, its root is returned regardless of contextNode.
        // Otherwise the walk climbs parents until an element named "doc".
        if (fRoot != null) {
            return fRoot;
        }
        if (!(contextNode instanceof Element)) {
            return null;
        }

        Element elem = (Element) contextNode;
        while (!isDocument(elem)) {
            elem = elem.getParent();
        }
        return elem;
    }

    private JsonParser getParser(String uri) throws Exception {
        InputStream inputStream;

        try {
            URL url = new URL(uri);
            inputStream = url.openStream();
        } catch (Exception e) {
            // not a url
        	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Reached for anything the URL constructor rejects or that fails to open.
            inputStream = classLoader.getResourceAsStream(uri);
        }
        return Json.createParser(inputStream);
    }

    @Override
    public String getElementName(Object element) {
        if (!(element instanceof Element)) {
            throw new RuntimeException("getElementStringValue called for non-Element");
        }

        return ((Element) element).getName();
    }

    @Override
    public boolean isDocument(Object object) {
        if (!(object instanceof Element)) {
            return false;
        }
        // The document test is by name only, so any element keyed "doc" also counts.
        return ((Element) object).getName().equals("doc");
    }

    @Override
    public boolean isElement(Object object) {
        return object instanceof Element;
    }

    @Override
    public boolean isAttribute(Object object) {
        return false; // Attribute is not a part of JSON
    }

    @Override
    public String getAttributeName(Object attr) {
        throw new RuntimeException("getAttributeName should never be called for JSON");
    }

    @Override
    public boolean isText(Object object) {
        return object instanceof JsonString;
    }

    @Override
    public String getElementStringValue(Object element) {
        if (!(element instanceof Element)) {
            throw new RuntimeException("getElementStringValue called for non-Element");
        }
        Element elem = (Element) element;
        JsonValue value = elem.getValue();
        if (value instanceof JsonString) {
            return ((JsonString) value).getString();
        } 
        // Numbers, booleans, JSON null and containers give an empty string.
        return "";

    }

    @Override
    public String getAttributeStringValue(Object attr) {
        throw new RuntimeException("getAttributeStringValue should never be called for JSON");
    }

    @Override
    public String getTextStringValue(Object text) {
        if (!(text instanceof JsonString)) {
            throw new RuntimeException("getTextStringValue called with non-text value");
        }

        JsonString string = (JsonString) text;
        return string.getString();
    }

    @Override
    public XPath parseXPath(String xpath) throws SAXPathException {
        return new SNXPathJSON(xpath, this);
    }

    @Override
    public Iterator getChildAxisIterator(Object contextNode) throws UnsupportedAxisException {
        if (!(contextNode instanceof Element)) {
            return JaxenConstants.EMPTY_ITERATOR;
        }

        Element elem = (Element) contextNode;
        return elem.getChildIterator();
    }

    @Override
    public Iterator getParentAxisIterator(Object contextNode) throws UnsupportedAxisException {
        if (contextNode instanceof Element) {
            return new SingleObjectIterator(((Element) contextNode).getParent());
        }
        return JaxenConstants.EMPTY_ITERATOR;
    }

    @Override
    public Iterator getFollowingSiblingAxisIterator(Object contextNode)
            throws UnsupportedAxisException {
        if (!(contextNode instanceof Element)) {
            // Non-Element contexts use Jaxen's generic iterator. Elements use the lazy sibling
            // iterator, which parses ahead.
            return new FollowingSiblingAxisIterator(contextNode, this);
        }
        Element elem = (Element) contextNode;
        return elem.getFollowingSiblingIterator();
    }

    @Override
    public Iterator getPrecedingSiblingAxisIterator(Object contextNode)
            throws UnsupportedAxisException {
        // Preceding siblings always come from Jaxen's generic iterator.
        return new PrecedingSiblingAxisIterator(contextNode, this);
    }

    @Override
    public String getElementNamespaceUri(Object element) {
        // Namespaces are not yet supported by this Navigator
        return null;
    }

    @Override
    public String getElementQName(Object obj) {
        // Namespaces are not yet supported by this Navigator
        return null;
    }

    @Override
    public String getAttributeNamespaceUri(Object attr) {
        // Namespaces are not yet supported by this Navigator
        return null;
    }

    @Override
    public String getAttributeQName(Object attr) {
        // Namespaces are not yet supported by this Navigator
        return null;
    }

    @Override
    public boolean isNamespace(Object object) {
        // Namespaces are not yet supported by this Navigator
        return false;
    }

    @Override
    public String getNamespacePrefix(Object ns) {
        // Namespaces are not yet supported by this Navigator
        return "";
    }

    @Override
    public String getNamespaceStringValue(Object ns) {
        // Namespaces are not yet supported by this Navigator
        return "";
    }

    @Override
    public boolean isComment(Object object) {
        // Comments are not supported by JSON
        return false;
    }

    @Override
    public String getCommentStringValue(Object comment) {
        // Comments are not supported by JSON
        return "";
    }

    @Override
    public boolean isProcessingInstruction(Object object) {
        // XML Processing Instructions are not supported by JSON
        return false;
    }

    public boolean isNamespaceAware() {
        // Namespaces are not supported by this Navigator
        return false;
    }
    
    @Override
    public SNXPathNodeWithPath selectFirstNodeAndPath() throws Exception {
        // Created on the first call. selectNextNodeAndPath needs this call first, because
        // fNodePathImpl is null until then.
        if (fNodePathImpl == null) {
            fNodePathImpl = new ISupportNodePath.NodePathImpl(this, new SNXPathJSON() );
        }
        return fNodePathImpl.selectFirstNodeAndPath();
    }

    @Override
    public SNXPathNodeWithPath selectNextNodeAndPath() throws Exception {
        return fNodePathImpl.selectNextNodeAndPath();
    }

}
