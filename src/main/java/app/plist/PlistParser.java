/*
 * Reads a property-list XML asset into a tree of dictionary and array nodes whose leaves are
 * String, Integer, Double, Boolean or Date values. loadPlist opens the asset through the
 * application context held by AppLifecycle and feeds it to a SAX parser. PlistHandler builds the
 * tree as events arrive, tracking the innermost open container and climbing back through each
 * node's parent when that container closes. The result goes through the static root field, which
 * loadPlist clears first and reads back after parsing, all under lock so that concurrent loads
 * cannot mix their results.
 */
package app.plist;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.core.AppLifecycle;
import app.log.AppLog;

public final class PlistParser {
    /**
     * Written by the handler when the outermost dict or array opens, and read by loadPlist under
     * lock.
     */
    public static PlistNode root;
    public static final Object lock = new Object();

    /**
     * SAX callbacks that build the tree. currentNode is the innermost open container, currentKey
     * is the last key text read inside a dict, and textBuffer holds the text of the element being
     * read. inText is true only between the start and end of a leaf element.
     */
    public static class PlistHandler extends DefaultHandler {
        public PlistNode currentNode;
        public String currentKey;
        public String currentText;
        public String currentElement;
        public boolean inText;
        public StringBuilder textBuffer;

        public PlistHandler() {}

        @Override
        public void startDocument() {
            // Resets the parse state so parsing starts with no open container and no pending key.
            this.currentNode = null;
            this.currentKey = null;
            this.currentText = null;
            this.currentElement = null;
            this.inText = false;
        }

        @Override
        public void startElement(String uri, String name, String qName, Attributes atts) {
            PlistNode parent;
            this.currentElement = qName;
            // Each element gets a fresh buffer, so every leaf's text starts empty.
            this.textBuffer = new StringBuilder();
            if ("dict".equals(qName)) {
                // The new dict records the enclosing container as its parent so that endElement
                // can climb back to it.
                PlistDict dict = new PlistDict(this.currentNode);
                parent = this.currentNode;
                this.currentNode = dict;
                // With no enclosing container this is the top-level node returned by the load.
                // Inside a dict it is stored under the pending key, and without a key it is not
                // attached.
                if (parent == null) {
                    PlistParser.root = this.currentNode;
                } else if ((parent instanceof PlistDict) && this.currentKey != null) {
                    ((PlistDict) parent).entries.put(this.currentKey, this.currentNode);
                } else if (parent instanceof PlistArray) {
                    ((PlistArray) parent).items.add(this.currentNode);
                }
            } else if ("array".equals(qName)) {
                PlistArray array = new PlistArray(this.currentNode);
                parent = this.currentNode;
                this.currentNode = array;
                if (parent == null) {
                    PlistParser.root = this.currentNode;
                } else if (parent instanceof PlistDict) {
                    // An array inside a dict with no pending key falls back to the empty string as
                    // its key.
                    if (this.currentKey == null) {
                        this.currentKey = "";
                    }

                    ((PlistDict) parent).entries.put(this.currentKey, this.currentNode);
                } else if (parent instanceof PlistArray) {
                    ((PlistArray) parent).items.add(this.currentNode);
                }
            } else {
                boolean isKey = "key".equals(qName);
                this.inText = true;
                if (isKey) {
                    // Clears the pending key so it is set only from this key element's text when
                    // it closes.
                    this.currentKey = null;
                }

                this.currentText = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            PlistNode node = this.currentNode;
            // Text is kept only inside a leaf element within some container, so whitespace between
            // elements, which arrives while inText is false, is dropped.
            if (node == null || !this.inText) {
                return;
            }

            if (this.textBuffer == null) {
                return;
            }

            // SAX may deliver one element's text in several chunks, and the buffer joins them.
            this.textBuffer.append(ch, start, length);

            String.copyValueOf(ch, start, length).trim().length();
        }

        @Override
        public void endElement(String uri, String name, String qName) {
            this.inText = false;
            PlistNode node = this.currentNode;
            if (node == null) {
                return;
            }

            if (this.textBuffer == null) {
                return;
            }

            // currentElement is the last element started, which for a leaf is the one now closing.
            // Key text becomes the pending key and scalar text becomes currentText. Data content
            // is replaced by the placeholder "[[data]]" rather than decoded.
            if ((node instanceof PlistDict) && "key".equals(this.currentElement)) {
                this.currentKey = this.textBuffer.toString();
            } else if ("string".equals(this.currentElement) || "integer".equals(this.currentElement) || "real".equals(this.currentElement) || "date".equals(this.currentElement)) {
                this.currentText = this.textBuffer.toString();
            } else if ("data".equals(this.currentElement)) {
                this.currentText = "[[data]]";
            }

            Object value = null;
            if ("dict".equals(qName) || "array".equals(qName)) {
                // Closing a container climbs back to its parent and stores nothing, since
                // startElement already attached it.
                this.currentNode = node.parent;
            } else if ("string".equals(qName)) {
                value = this.currentText;
            } else if ("integer".equals(qName)) {
                try {
                    // Example: "42" gives 42, while empty text or "3000000000", which is outside
                    // the int range, throws, so value stays null and nothing is stored.
                    value = Integer.valueOf(this.currentText);
                } catch (NumberFormatException ignored) {}
            } else if ("real".equals(qName)) {
                try {
                    // Text that is not a valid double, including empty text, is skipped the same
                    // way.
                    value = Double.valueOf(this.currentText);
                } catch (NumberFormatException ignored) {}
            } else if ("true".equals(qName) || "false".equals(qName)) {
                // The element name itself gives the Boolean, since these elements carry no text.
                value = Boolean.valueOf(qName);
            } else if ("date".equals(qName)) {
                try {
                    // The quoted 'Z' is matched literally, so the formatter's time zone is set
                    // to UTC explicitly.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Text that does not match the pattern throws ParseException, and the entry is
                    // skipped.
                    value = formatter.parse(this.currentText);
                } catch (ParseException ignored) {}
            } else if ("data".equals(qName)) {
                value = this.currentText;
            }

            // A value goes into the current dict under the pending key or is appended to the
            // current array. A dict value with no pending key is dropped, and the key stays set
            // after use.
            if (value != null) {
                if ((this.currentNode instanceof PlistDict) && this.currentKey != null) {
                    ((PlistDict) this.currentNode).entries.put(this.currentKey, value);
                } else if (this.currentNode instanceof PlistArray) {
                    ((PlistArray) this.currentNode).items.add(value);
                }
            }
        }
    }

    /**
     * Base for the containers; parent is the enclosing container, or null for the top level.
     */
    public abstract static class PlistNode {
        public final PlistNode parent;

        public PlistNode(PlistNode parent) {
            this.parent = parent;
        }
    }

    public static class PlistArray extends PlistNode {
        /**
         * Elements in document order: scalar values or nested nodes.
         */
        public final List<Object> items = new ArrayList<>();

        public PlistArray(PlistNode parent) {
            super(parent);
        }

        /**
         * Finds the position by equals(), or -1 when the object is absent.
         */
        public int indexOf(Object obj) {
            return this.items.indexOf(obj);
        }
    }

    public static class PlistDict extends PlistNode {
        /**
         * LinkedHashMap keeps keys in document order, and a repeated key replaces the earlier
         * value but keeps its first position.
         */
        public final Map<String, Object> entries = new LinkedHashMap<>();

        public PlistDict(PlistNode parent) {
            super(parent);
        }

        public Object get(String key) {
            // Null means a missing key, because the parser never stores null values.
            return this.entries.get(key);
        }
    }

    /**
     * Returns the top-level node of the asset at path. It returns null when no application context
     * is set, when the asset cannot be opened, or when the document has no dict or array. Open and
     * parse errors go to AppLog.logThrowable, which prints them only while logLevel is 9 or less.
     */
    public static PlistNode loadPlist(String path) {
        synchronized (lock) {
            // Cleared first so a failed load returns null instead of the tree from a previous
            // call.
            root = null;
            Context context = AppLifecycle.context;

            if (context == null) {
                return root;
            }

            InputStream in;
            AssetManager assets = context.getResources().getAssets();
            try {
                in = assets.open(path);
            } catch (IOException e) {
                AppLog.logThrowable(e);
                return root;
            }

            synchronized (lock) {
                root = null;

                if (in != null) {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    try {
                        SAXParser parser = factory.newSAXParser();
                        PlistHandler handler = new PlistHandler();
                        parser.parse(in, handler);
                    } catch (IOException | ParserConfigurationException | SAXException e) {
                        AppLog.logThrowable(e);
                    }
                }
            }

            // Close errors are ignored, and the parsed tree is returned either way.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no-op
                }
            }

            // Read while still holding lock, so another load cannot replace root between parsing
            // and returning.
            return root;
        }
    }
}
