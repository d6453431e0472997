/*
 * Builds one JSON text on a Writer through chained calls and checks the order of those calls as it
 * goes. append writes each token and moves mode along. open and close push and pop the enclosing
 * mode on stack, so nesting returns to the right state. comma tracks whether the next item in the
 * current container needs a separator. Out-of-order calls and Writer failures both surface as
 * IllegalStateException.
 */
package com.garrilio.bold.boldchat.visitor.api.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one JSON text to a Writer, cascade style: object/key/value/endObject, array/value/endArray.
 * mode is 'i' before the text starts, 'o' in an object, 'k' after a key, 'a' in an array and 'd'
 * once the text is done. Values are quoted by Android's org.json.
 */
public class JSONWriter {

    protected char mode = 'i';
    protected Writer writer;
    private final StringBuilder stack = new StringBuilder();
    private boolean comma = false;

    public JSONWriter(Writer w) {
        writer = w;
    }

    /**
     * Throws once the text is done, or when a value would go inside an object with no key before
     * it. A comma goes before a second or later array item and before a second or later key, never
     * between a key and its value.
     */
    private JSONWriter append(String text, char newMode) {
        if (mode == 'd' || (mode == 'o' && newMode != 'k')) {
            throw new IllegalStateException("Value out of sequence.");
        }
        try {
            if (comma && (mode == 'a' || newMode == 'k')) {
                writer.write(',');
            }
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        comma = true;
        // A value after a key returns the mode to 'o', and a value at the top level finishes the
        // text. Example: object().key("a").value(1).endObject() writes {"a":1} while mode goes i,
        // o, k, o, d.
        if (newMode == 'k') {
            mode = 'k';
        } else if (mode == 'k') {
            mode = 'o';
        } else if (mode == 'i') {
            mode = 'd';
        }
        return this;
    }

    private JSONWriter open(char kind, String text) {
        append(text, 'v');
        // Saves the mode that append left behind, such as 'd' for a top-level object or 'o' after
        // a key, so that close can restore it.
        stack.append(mode);
        mode = kind;
        comma = false;
        return this;
    }

    private JSONWriter close(char kind, String text) {
        if (mode != kind) {
            throw new IllegalStateException("Misplaced end.");
        }
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Pops the mode saved by open. The mode check above means a matching open ran, so stack
        // isn't empty here.
        mode = stack.charAt(stack.length() - 1);
        stack.setLength(stack.length() - 1);
        comma = true;
        return this;
    }

    public JSONWriter object() {
        return open('o', "{");
    }

    public JSONWriter endObject() {
        return close('o', "}");
    }

    public JSONWriter array() {
        return open('a', "[");
    }

    public JSONWriter endArray() {
        return close('a', "]");
    }

    public JSONWriter key(String key) {
        if (mode != 'o') {
            throw new IllegalStateException("Misplaced key.");
        }
        return append(org.json.JSONObject.quote(key) + ":", 'k');
    }

    /**
     * A JSONString supplies its own text and strings are quoted by org.json. Everything else is
     * wrapped first, so null becomes JSONObject.NULL, and is written in its string form, e.g. 3 as
     * 3 and true as true.
     */
    public JSONWriter value(Object value) {
        Object wrapped = org.json.JSONObject.wrap(value);
        String text;
        if (value instanceof JSONString) {
            text = ((JSONString) value).toJSONString();
        } else if (wrapped instanceof String) {
            text = org.json.JSONObject.quote((String) wrapped);
        } else {
            text = String.valueOf(wrapped);
        }
        return append(text, 'v');
    }
}
