package com.draritra.json.xpath;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;

import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;

/**
 * An Element can contain a JsonValue which can also be a container for other values. For example,
 * an oblect can contain an array or another object. Therefore, to model a JSON document, Elements
 * are parents of other Elements and siblings of other Elements. This class provides accessor methods
 * for these JsonValue and relationships.
 * 
 * It is possible to partially parse a JSON document. Therefore, some methods parse the document as
 * necessary.
 */
public class Element {

    /**
     * Children in parse order. A discarded child leaves a null slot rather than being removed, so
     * the list size and the positions of the other children do not change.
     */
    private ArrayList<Element> fChildren = Lists.newArrayList();
    private Element fParent;
    private Element fNextSibling;
    private Element fPrevSibling;
    private String fName;
    private JsonValue fValue;
    private boolean fIsArray;
    private boolean fIsComplete;
    private boolean fIsDiscarded;
    /**
     * Set by the navigator on every element it creates. It is used to pull more parser events when
     * a value or child is needed before it has been parsed.
     */
    SNXPathNavigatorJSON fNavigator;

    public Element() {
    }

    public Element(String name) {
        fName = name;
    }

    public Element(String name, boolean isArray) {
        fName = name;
        fIsArray = isArray;
    }

    void setNavigator(SNXPathNavigatorJSON nav) {
        fNavigator = nav;
    }

    /**
     * This element will never be used again. Disconnect it so that the underlying JSON array
     * is correct
     */
    public void discard() {
        checkDiscarded();
        removeSelfFromParent();
        removeSelfFromChildren();
        removeSelfFromSiblings();
        fIsDiscarded = true;
    }

    private void checkDiscarded() {
        if (fIsDiscarded) {
            throw new RuntimeException("Element " + fName + " is discarded!");
        }
    }

    private void removeSelfFromParent() {
        Element myParent = getParent();
        ArrayList<Element> children = myParent.getChildren();
        int numChildren = children.size();
        // Compares by identity, not equals. Every slot holding this element is nulled.
        for (int i = 0; i < numChildren; i++) {
            if (children.get(i) == this) {
                children.set(i, null);
            }
        }
    }

    private void removeSelfFromChildren() {
        for (Element child : getChildren()) {
            // Null slots are left by discarded children.
            if (child != null) {
                child.setParent(null);
            }
        }
    }

    private void removeSelfFromSiblings() {
        Element prevSib = getPrevSibling();
        Element nextSib = getNextSibling();

        // Link the previous and next siblings to each other, skipping this element
        if (prevSib != null) {
            if (nextSib != null) {
                prevSib.setNextSibling(nextSib);
            } else {
                prevSib.setNextSibling(null);
            }
        }

        if (nextSib != null) {
            if (prevSib != null) {
                nextSib.setPrevSibling(prevSib);
            } else {
                nextSib.setPrevSibling(null);
            }
        }
    }

    public boolean isComplete() {
        checkDiscarded();
        return fIsComplete;
    }

    public void setComplete() {
        checkDiscarded();
        fIsComplete = true;
    }

    public boolean isArray() {
        checkDiscarded();
        return fIsArray;
    }

    public void setArray() {
        checkDiscarded();
        fIsArray = true;
    }

    public Element getParent() {
        checkDiscarded();
        return fParent;
    }

    public void setParent(Element p) {
        checkDiscarded();
        fParent = p;
    }

    public String getName() {
        checkDiscarded();
        return fName;
    }

    public void setName(String name) {
        checkDiscarded();
        fName = name;
    }

    public JsonValue getValue() {
        checkDiscarded();
        // An incomplete element drives the shared parser until it completes, so reading a value
        // can consume further input.
        if (!isComplete()) {
            parseValue();
        }
        return fValue;
    }

    /**
     * Test whether or not this element has a String for a value
     * @return true if getStringValue will not return null
     */
    public boolean hasStringValue() {
        // Called for its side effect of finishing the parse; fValue is then read directly.
        getValue();
        return fValue != null && fValue.getValueType() == JsonValue.ValueType.STRING;
    }

    public String getStringValue() {
        // Force fValue to have a value
        getValue();

        // Numbers, booleans, JSON null and containers all give null here.
        if (!hasStringValue()) {
            return null;
        }

        JsonString jString = (JsonString) fValue;
        return jString.getString();
    }

    private void parseValue() {
        JsonParser.Event[] stopEvents = {JsonParser.Event.KEY_NAME, JsonParser.Event.VALUE_STRING,
                JsonParser.Event.VALUE_NUMBER, JsonParser.Event.VALUE_NULL,
                JsonParser.Event.VALUE_TRUE, JsonParser.Event.VALUE_FALSE,
                JsonParser.Event.END_OBJECT, JsonParser.Event.END_ARRAY};
        // Each call consumes events up to and including the next stop event. The loop ends only
        // when the navigator marks this element complete, through END_OBJECT, END_ARRAY or a
        // scalar value.
        while (!isComplete()) {
            fNavigator.advanceParserStateToEvent(stopEvents);
        }
    }

    /**
     * Assigning a value is what marks a scalar element complete.
     */
    public void setValue(JsonValue value) {
        checkDiscarded();
        fValue = value;
        setComplete();
    }

    public void setNextSibling(Element sibling) {
        checkDiscarded();
        fNextSibling = sibling;

    }

    public void setPrevSibling(Element sibling) {
        checkDiscarded();
        fPrevSibling = sibling;
    }

    public Element getNextSibling() {
        checkDiscarded();
        return fNextSibling;
    }

    public Element getPrevSibling() {
        checkDiscarded();
        return fPrevSibling;
    }

    Iterator<Element> getFollowingSiblingIterator() {
        checkDiscarded();
        return new JustInTimeFollowingSiblingIterator(this);
    }

    public void addChild(Element newChild) {
        checkDiscarded();
        // Set the new child's parent and sibling relationships
        newChild.setParent(this);
        int numChildren = fChildren.size();
        // The new child is linked to the last child still present; null slots of discarded
        // children are passed over.
        Element prevChild = null;
        for (int i = numChildren - 1; i >= 0 && prevChild == null; i--) {
            prevChild = fChildren.get(i);
        }

        // If prevChild is not null, link it and the new child as siblings
        if (prevChild != null) {
            prevChild.setNextSibling(newChild);
            newChild.setPrevSibling(prevChild);
        }

        fChildren.add(newChild);
    }

    /**
     * Get a iterator for the children that will parse the document just-in-time
     * @return Iterator<Element>
     */
    public Iterator<Element> getChildIterator() {
        checkDiscarded();
        // A complete element's child list no longer grows, so a plain list iterator is enough.
        // Otherwise children are parsed as they are requested. Null slots are skipped either way.
        if (isComplete()) {
            return Iterators.filter(fChildren.iterator(), Predicates.notNull());
        }
        return new JustInTimeChildIterator(this);
    }


    private ArrayList<Element> getChildren() {
        checkDiscarded();
        return fChildren;
    }

    /**
     * Unlike getChildren this does no discard check. The iterator's parse loop uses it to watch
     * the child count.
     */
    private int getNumberOfChildren() {
        return fChildren.size();
    }

    private int getNumberOfCompleteChildren() {
        checkDiscarded();
        int numChildren = getChildren().size();
        if (isComplete()) {
            return numChildren;
        }

        // This element is not complete, so its last child may not be either
        if (numChildren > 0) {
            Element lastChild = getChildren().get(numChildren - 1);
            if (!lastChild.isComplete()) {
                return numChildren - 1;
            }
        }
        return numChildren;
    }

    /**
     * This iterator will only advance the parser if when its children are all complete. On each
     * iteration, it will first check its parent for new children then, if it has none, advance the
     * parser.
     */
    private class JustInTimeChildIterator implements Iterator<Element> {

        /**
         * The element being iterated. This field shadows the outer fParent.
         */
        Element fParent;
        int fIndex;

        public JustInTimeChildIterator(Element parent) {
            fParent = parent;
            fIndex = 0;
        }

        /**
         * Pulls events until the parent gains a child or completes, and reports whether a child
         * was added. Example: with 2 children, a KEY_NAME that adds a third returns true.
         */
        private boolean advanceParser() {
            JsonParser.Event[] stopEvents = {JsonParser.Event.KEY_NAME, JsonParser.Event.VALUE_STRING,
                    JsonParser.Event.VALUE_NUMBER, JsonParser.Event.VALUE_NULL,
                    JsonParser.Event.VALUE_TRUE, JsonParser.Event.VALUE_FALSE,
                    JsonParser.Event.END_OBJECT, JsonParser.Event.END_ARRAY};

            int startingChildren = fParent.getNumberOfChildren();
            int endingChildren;
            do {
                fNavigator.advanceParserStateToEvent(stopEvents);
                endingChildren = fParent.getNumberOfChildren();
            } while (!fParent.isComplete() && endingChildren <= startingChildren);

            return endingChildren > startingChildren;
        }

        @Override
        public boolean hasNext() {
            ArrayList<Element> children = fParent.getChildren();
            // Null slots left by discarded children are passed over.
            while (fIndex < children.size() && children.get(fIndex) == null) {
                fIndex++;
            }
            if (fIndex < children.size()) {
                return true;
            }
            // The parser is advanced only after every child already built has been handed out.
            return advanceParser();
        }

        @Override
        public Element next() {
            ArrayList<Element> children = fParent.getChildren();
            // If the next element in the tree has been parsed, return it
            if (fIndex < fParent.getChildren().size()) {
                Element answer = children.get(fIndex);
                fIndex++;
                return answer;
            }

            // next never parses. hasNext must be called first to pull the next child in.
            return null;
        }

        @Override
        public void remove() {
            // ignore
        }
    }

    /**
     * Walks next-sibling links, parsing ahead so the following sibling exists before it is asked
     * for.
     */
    private class JustInTimeFollowingSiblingIterator implements Iterator<Element> {

        Element fStartingNode;

        public JustInTimeFollowingSiblingIterator(Element startingNode) {
            fStartingNode = startingNode;
        }

        @Override
        public boolean hasNext() {
            // If the starting node is complete and there are more nodes in the tree, return them
            if (fStartingNode.isComplete() && fStartingNode.getNextSibling() != null) {
                return true;
            }
            // Parse the document until the starting node is complete
            JsonParser.Event[] stopEvents = {JsonParser.Event.KEY_NAME, JsonParser.Event.VALUE_STRING,
                    JsonParser.Event.VALUE_NUMBER, JsonParser.Event.VALUE_NULL,
                    JsonParser.Event.VALUE_TRUE, JsonParser.Event.VALUE_FALSE,
                    JsonParser.Event.END_OBJECT, JsonParser.Event.END_ARRAY};

            do {
                fNavigator.advanceParserStateToEvent(stopEvents);
            } while (!fStartingNode.isComplete());

            // depending on the parser state, the starting node may be complete but its next sibling
            // may not have a START_ARRAY or START_OBJECT, so advance the parser once more to get
            // it.
            fNavigator.advanceParserStateToEvent(stopEvents);
            return (fStartingNode.getNextSibling() != null);
        }

        @Override
        public Element next() {
            Element answer = fStartingNode.getNextSibling();
            if (answer != null) {
                // The cursor moves only on a non-null result.
                fStartingNode = answer;
            }
            return answer;
        }

        @Override
        public void remove() {
            // ignore
        }
    }
}
