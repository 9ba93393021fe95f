/*
 * Parses an XML string into a DOM document and walks it with a single cursor node. Both fields are
 * shared by every method. openXml must succeed first, because every other method returns false, -1
 * or the default value while the document or cursor is null. moveCursorChild and moveCursorParent
 * move the cursor one level at a time. getChildNodeCount and getValue then read the cursor's
 * direct children by name and position.
 */
package jp.co.fenrovex.android.cnml.common;

import app.log.AppLog;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CNMLACmnXmlReader {
    private Node mCursor;
    private Document mDocument;

    /**
     * With a null parentNode, returns how many direct children the cursor has. Otherwise it finds
     * the first child with that name and returns that child's own child count. It returns -1 when
     * nothing is open or no child matches.
     */
    public int getChildNodeCount(String parentNode) {
        Node cursor = mCursor;
        Document doc = mDocument;
        if (null == doc || null == mCursor) {
            return -1;
        }
        NodeList list = cursor.getChildNodes();
        if (null == list) {
            return -1;
        }
        int count = list.getLength();
        if (null == parentNode) {
            return count;
        }
        for (int i = 0; i < count; ++i) {
            Node node = list.item(i);
            if (null != node && parentNode.equals(node.getNodeName())) {
                return node.getChildNodes().getLength(); // [NOTICE] 要素内にテキストノードなどが存在すると要素とみなされる現象がある。
            }
        }
        return -1;
    }

    /**
     * Same lookup as the three-argument form, but it yields null when nothing matches.
     */
    public String getValue(String node, int count) {
        return getValue(node, count, null);
    }

    /**
     * count is a position among all child nodes, not among same-named elements. For indented XML
     * such as a, b, b (each on its own line), the children are text, b, text, b, text. So
     * getValue("b", 1) returns the first b's text, and getValue("b", 0) returns the default.
     */
    public String getValue(String node, int count, String defaultValue) {
        Node cursor = mCursor;
        Document doc = mDocument;
        if (null == doc || null == mCursor
                || null == node || 0 == node.length()
                || count < 0) {
            return defaultValue;
        }
        NodeList list = cursor.getChildNodes();
        if (null == list || count >= list.getLength()) {
            return defaultValue;
        }
        Node temp = list.item(count);
        if (null == temp || false == node.equals(temp.getNodeName())) {
            return defaultValue;
        }
        return temp.getTextContent();
    }

    /**
     * カーソルをChildへ移動します。
     *
     * @param child
     * @return
     */
    public boolean moveCursorChild(String child) {
        // Moves to the first direct child whose name matches. On no match, the cursor stays where
        // it was and false is returned.
        Node cursor = mCursor;
        Document doc = mDocument;
        if (null == doc || null == cursor || null == child || 0 == child.length()) {
            return false;
        }
        NodeList list = cursor.getChildNodes();
        if (null == list) {
            return false;
        }
        int count = list.getLength();
        for (int i = 0; i < count; ++i) {
            Node temp = list.item(i);
            if (null == temp) {
                continue;
            }
            String name = temp.getNodeName();
            if (child.equals(name)) {
                mCursor = temp;
                return true;
            }
        }
        return false;
    }

    /**
     * カーソルを親へ移動します。
     *
     * @return
     */
    public boolean moveCursorParent() {
        Node cursor = mCursor;
        Document doc = mDocument;
        if (null == doc || null == cursor) {
            return false;
        }
        // The parent of the root element is the Document node, and the Document's parent is null.
        // Climbing past the Document leaves mCursor null, so every call except openXml then fails.
        mCursor = cursor.getParentNode();
        return true;
    }

    /**
     * Returns false for null or empty input without touching the current state.
     */
    public boolean openXml(String data) {
        boolean result = false;
        Document doc = null;
        if (null == data || 0 == data.length()) {
            return false;
        }
        try {
            StringReader strReader = new StringReader(data);
            InputSource inSrc = new InputSource(strReader);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness means node names keep their prefixes as written, so the name
            // comparisons in this class must include them.
            docBuilderFactory.setNamespaceAware(true);
            try {
                // 外部エンティティを解決しない
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // 未対応の実装ではそのまま続行
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // If parsing throws, mDocument and mCursor keep their earlier values, and only the
            // logged exception and false show the failure.
            doc = docBuilder.parse(inSrc);
            mDocument = doc;
            if (null != doc) {
                // The first child of a document can be a DOCTYPE, comment or processing
                // instruction that appears before the root element. In that case, the cursor does
                // not start on the root.
                mCursor = doc.getFirstChild();
                result = true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return result;
    }
}
