/*
 * Tests a JSON navigator that presents a JSON document as a tree of Element nodes for XPath
 * queries. Each item of an array becomes an element named after the array's key, placed under an
 * element of that same name. The tests check selection of whole lists, single nodes and string
 * values, and streaming through selectFirstNode and selectNextNode. They also check empty input, a
 * top-level array, discard mode and the node walk with paths, all on navigators built by the
 * navigator helper.
 */
package com.draritra.json.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.draritra.xpath.SNXPathNodeWithPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SNXPathJSONTest {

    /**
     * The two items of "book" are reached as /store/book/book, because the array key appears once
     * for the array and once for each item.
     */
    private static final String STORE =
            "{\"store\":{\"book\":[{\"title\":\"A\"},{\"title\":\"B\"}],\"name\":\"shop\"}}";

    private static SNXPathNavigatorJSON navigator(String json) {
        // getBytes uses the platform charset, which is enough for the ASCII-only JSON used in
        // these tests.
        return new SNXPathNavigatorJSON(new ByteArrayInputStream(json.getBytes()));
    }

    /** selectFirstNode, then selectNextNode until null, with the string values of the matches. */
    private static List<String> stream(SNXPathJSON xpath, Object doc) throws Exception {
        List<String> values = new ArrayList<String>();
        for (Object n = xpath.selectFirstNode(doc); n != null; n = xpath.selectNextNode()) {
            values.add(((Element) n).getStringValue());
        }
        return values;
    }

    private static String names(List<?> elements) {
        List<String> names = new ArrayList<String>();
        for (Object e : elements) {
            // A null slot is kept as the string "null", so any slot left behind by a discard would
            // show in the result.
            names.add(e == null ? null : ((Element) e).getName());
        }
        return names.toString();
    }

    @Test
    public void selectsArrayItemsUnderTheArrayName() throws Exception {
        SNXPathNavigatorJSON nav = navigator(STORE);
        Object doc = nav.getDocument();
        List<?> titles = nav.parseXPath("/store/book/book/title").selectNodes(doc);
        assertEquals(2, titles.size());
        assertEquals("A", ((Element) titles.get(0)).getStringValue());
        assertEquals("B", ((Element) titles.get(1)).getStringValue());
        Element name = (Element) new SNXPathJSON("/store/name", nav).selectSingleNode(doc);
        assertEquals("shop", name.getStringValue());

        // A second document loaded on the same navigator starts a tree of its own.
        File other = File.createTempFile("other", ".json");
        other.deleteOnExit();
        Files.write(other.toPath(), "{\"name\":\"second\"}".getBytes());
        // Loads a second document from a file URI on the same navigator, and the result must be a
        // different root object.
        Object second = nav.getDocument(other.toURI().toString());
        assertNotSame(doc, second);
        assertEquals("second", nav.parseXPath("string(/name)").valueOf(second));
    }

    @Test
    public void stringValueIsTheStringItself() throws Exception {
        SNXPathNavigatorJSON nav = navigator(
                "{\"store\":{\"book\":[{\"title\":\"A\",\"price\":8},{\"title\":\"B\",\"price\":12}],"
                + "\"name\":\"shop\"}}");
        Object doc = nav.getDocument();
        // The predicate picks the second book, whose numeric price 12 is read through getValue()
        // rather than as a string.
        Element price = (Element) nav.parseXPath("/store/book/book[title='B']/price").selectSingleNode(doc);
        assertEquals("12", price.getValue().toString());
        assertEquals("shop", nav.parseXPath("string(/store/name)").valueOf(doc));
    }

    @Test
    public void streamsMatchesWhileParsing() throws Exception {
        SNXPathNavigatorJSON nav = navigator(STORE);
        SNXPathJSON xpath = new SNXPathJSON("/store/book/book/title", nav);
        assertEquals("[A, B]", stream(xpath, nav.getDocument()).toString());
        // Once the stream has returned null, further calls keep returning null.
        assertNull(xpath.selectNextNode());
    }

    @Test
    public void emptyInputGivesNullDocument() throws Exception {
        // Empty input gives a null document instead of an exception.
        assertNull(navigator("").getDocument());
    }

    @Test(expected = IllegalArgumentException.class)
    public void arrayFirstInputIsRefused() {
        // The constructor itself throws when the top-level value is an array.
        navigator("[1,2]");
    }

    @Test
    public void discardLeavesNullSlots() throws Exception {
        SNXPathNavigatorJSON nav =
                navigator("{\"r\":{\"a\":\"1\",\"b\":\"x\",\"a\":\"2\",\"b\":\"y\",\"a\":\"3\"}}");
        Object doc = nav.getDocument();
        SNXPathJSON xpath = new SNXPathJSON("/r/a", nav);
        // Discard is switched on before streaming, so the b nodes passed over while streaming are
        // removed.
        xpath.setDiscard(true);
        Element r = (Element) nav.parseXPath("/r").selectSingleNode(doc);
        assertEquals("[1, 2, 3]", stream(xpath, doc).toString());
        List<String> children = new ArrayList<String>();
        for (Iterator<Element> it = r.getChildIterator(); it.hasNext();) {
            Element child = it.next();
            children.add(child == null ? null : child.getName());
        }
        // Only the three a children remain under r, and no null slot is left in their place.
        assertEquals("[a, a, a]", children.toString());
        assertEquals("[a, a, a]", names(nav.parseXPath("//a").selectNodes(doc)));

        // A child discarded before its next sibling is parsed: the walk skips it and its
        // siblings are linked past it.
        nav = navigator("{\"w\":1,\"a\":2,\"b\":3}");
        doc = nav.getDocument();
        Element a = (Element) nav.parseXPath("/a").selectSingleNode(doc);
        // The value of a is read and a is discarded before any later node is requested.
        a.getValue();
        a.discard();
        assertEquals("[w, b]", names(nav.parseXPath("/node()").selectNodes(doc)));
        // following-sibling from w goes straight to b, because the siblings are linked past the
        // discarded a.
        assertEquals("[b]", names(nav.parseXPath("/w/following-sibling::*").selectNodes(doc)));
    }

    @Test
    public void walksElementsWithPaths() throws Exception {
        SNXPathNavigatorJSON nav = navigator("{\"a\":{\"b\":\"x\",\"c\":[1,2]},\"d\":true}");
        List<String> walk = new ArrayList<String>();
        for (SNXPathNodeWithPath n = nav.selectFirstNodeAndPath(); n != null;
                n = nav.selectNextNodeAndPath()) {
            walk.add(n.getPath() + "=" + n.getTextValue());
        }
        // Objects, arrays, numbers and booleans give null text, and only the string "x" has a text
        // value. Each array item appears again under /a/c/c.
        assertEquals("[/a=null, /a/b=x, /a/c=null, /a/c/c=null, /a/c/c=null, /d=null]",
                walk.toString());
    }
}
