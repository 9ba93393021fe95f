/*
 * Builds a DOM document one call at a time through a cursor, then serializes it to bytes.
 * startDocument creates a fresh document, records the output charset and clears the cursor.
 * startElement appends a new element under the cursor, or as the root while the cursor is null,
 * and then descends into it. writeTextContent adds text under the cursor, and endElement climbs
 * back up. Start and end calls must therefore nest like the markup they produce. getXmlSource
 * reads the shared document and charset at any point after startDocument.
 */
package jp.co.fenrovex.android.cnml.common;

import app.log.AppLog;

import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class CNMLACmnXmlWriter {
    private Node mCursor;
    private Document mDocument;
    private String mCharSet;

    /**
     * XMLの書き込みを終了します。
     *
     * @return 成否
     */
    public boolean endDocument() {
        // Only clears the cursor. The document stays, so getXmlSource still works afterwards, but
        // a later startElement would append under the Document node again.
        mCursor = null;
        return true;
    }

    /**
     * 要素の書き込みを終了します。
     *
     * @return 成否
     */
    public boolean endElement() {
        Document doc = mDocument;
        if (null == doc) {
            return false;
        }
        Node curce = mCursor;
        if (null != curce) {
            // After the root element is closed, the cursor becomes the Document node rather than
            // null. The cursor is null only before the first startElement or after endDocument.
            mCursor = curce.getParentNode();
        }
        return true;
    }

    /**
     * XMLソースをバイト列で取得します。
     *
     * @return XMLソース
     */
    public byte[] getXmlSource() {
        byte[] bytes = null;
        Document doc = mDocument;
        if (null == doc) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        // Serializes through an identity Transformer into a String, then encodes it with mCharSet.
        // This keeps the encoding named in the XML declaration matched to the bytes. Without a
        // charset, the bytes use the platform default. On a transform failure, the result is null.
        TransformerFactory transFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transFactory.newTransformer();
            if (null != mCharSet) {
                transformer.setOutputProperty(OutputKeys.ENCODING, mCharSet);
            }
            DOMSource domSource = new DOMSource(doc);
            StreamResult streamResult = new StreamResult(stringWriter);
            transformer.transform(domSource, streamResult);
            if (null != mCharSet) {
                bytes = stringWriter.toString().getBytes(Charset.forName(mCharSet));
            } else {
                bytes = stringWriter.toString().getBytes();
            }
        } catch (TransformerConfigurationException e) {
            AppLog.logThrowable(e);
        } catch (TransformerException e2) {
            AppLog.logThrowable(e2);
        }
        return bytes;
    }

    /**
     * version null leaves the DOM default version, and standalone is set only when true. If
     * builder configuration fails, the method returns false before mDocument is assigned, so the
     * previous document and cursor remain.
     */
    public boolean startDocument(String version, String charSet, boolean standalone) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = null;
            if (null != docBuilder) {
                doc = docBuilder.newDocument();
            }
            mDocument = doc;
            if (null != doc && null != version) {
                doc.setXmlVersion(version);
            }
            // Stored as given, even null; only getXmlSource reads it.
            mCharSet = charSet;
            if (null != doc && standalone) {
                doc.setXmlStandalone(standalone);
            }
            mCursor = null;
            return true;
        } catch (ParserConfigurationException e) {
            AppLog.logThrowable(e);
        }
        return false;
    }

    public boolean startElement(String name) {
        Document doc = mDocument;
        if (null == doc) {
            return false;
        }
        if (null == name || 0 == name.length()) {
            return false;
        }
        Node curce = mCursor;
        // createElement makes an element with no namespace, so a prefixed name is kept as plain
        // text rather than bound to a namespace.
        Element element = doc.createElement(name);
        if (null == curce) {
            curce = doc.appendChild(element);
        } else {
            curce = curce.appendChild(element);
        }
        mCursor = curce;
        return true;
    }

    /**
     * Requires a non-null cursor, so text cannot be written before the first startElement. An
     * empty string is accepted and adds an empty text node.
     */
    public boolean writeTextContent(String content) {
        Document doc = mDocument;
        Node curce = mCursor;
        if (null == doc || null == curce) {
            return false;
        }
        if (null == content) {
            return false;
        }
        Text text = doc.createTextNode(content);
        return (null != curce.appendChild(text));
    }
}
