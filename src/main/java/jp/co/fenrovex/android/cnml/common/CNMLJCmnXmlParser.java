/*
 * Parses an XML string once, in the constructor, and then answers XPath queries against the
 * resulting DOM. Those queries can read text or attribute values, count matches, replace a node's
 * text, or dump a subtree as markup-like text. Prefixes in expressions resolve through an
 * XmlNamespaceContext. When the input is empty or fails to parse, the document and XPath fields
 * stay null. Queries then fall back to null, zero, false, an empty dump or the caller's default.
 */
package jp.co.fenrovex.android.cnml.common;

import app.cache.XmlNamespaceContext;
import app.log.AppLog;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CNMLJCmnXmlParser {
    private Document mDocument;
    private XPath mXPath;

    /**
     * コンストラクタ
     *
     * @param data XML
     */
    public CNMLJCmnXmlParser(String data) {
        // Null or empty input leaves both fields null without logging.
        if (null == data || data.length() <= 0) {
            return;
        }
        try {
            StringReader strReader = new StringReader(data);
            InputSource inSrc = new InputSource(strReader);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            try {
                // 外部エンティティを解決しない
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // 未対応の実装ではそのまま続行
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            mDocument = docBuilder.parse(inSrc);
            // The XPath object is created only after a successful parse, so a parse failure also
            // leaves mXPath null.
            XPathFactory xPathFactory = XPathFactory.newInstance();
            mXPath = xPathFactory.newXPath();

            XmlNamespaceContext namespace = new XmlNamespaceContext();
            if (null != mXPath) {
                mXPath.setNamespaceContext(namespace);
            }
        } catch (Exception e1) {
            AppLog.logThrowable(e1);
        }
    }

    /**
     * ノードの要素名と値をダンプ文字列で返します。
     *
     * @param node ノード
     * @return ダンプ文字列
     */
    private String getNodeDump(Node node) {
        // Recursively rebuilds markup from the tree. Text nodes appear as their raw value, and
        // elements appear as the element's name and attributes in angle brackets, then its
        // children, then a closing tag. The Document node contributes only its children. No
        // escaping is applied. For example, an element a with attribute x="1" containing text hi
        // and an empty element b dumps as a x="1" tag, hi, an empty b pair, and a closing a tag. A
        // comment node dumps as an empty pair of tags named #comment.
        StringBuilder result = new StringBuilder();
        if (null == node) {
            return result.toString();
        }
        short type = node.getNodeType();
        if (Node.TEXT_NODE == type) {
            result.append(node.getNodeValue());
        } else {
            String name = node.getNodeName();
            if (Node.DOCUMENT_NODE != type) {
                StringBuilder attrBuff = new StringBuilder();
                NamedNodeMap attrs = node.getAttributes();
                // Only element nodes have attributes; other node types return null here, which
                // makes the loop run zero times.
                for (int i = 0, l = (null == attrs) ? 0 : attrs.getLength(); i < l; ++i) {
                    Node attr = attrs.item(i);
                    attrBuff.append(" ").append(attr.getNodeName()).append("=\"")
                        .append(attr.getNodeValue())
                        .append("\"");
                }
                result.append("<").append(name).append(attrBuff.toString())
                    .append(">");
            }
            NodeList l = node.getChildNodes();
            for (int i2 = 0, m = l.getLength(); i2 < m; ++i2) {
                result.append(getNodeDump(l.item(i2)));
            }
            if (Node.DOCUMENT_NODE != node.getNodeType()) {
                result.append("</").append(name).append(">");
            }
        }
        return result.toString();
    }

    /**
     * XPathクエリを利用してノード情報を取得します。
     *
     * @param xPath XPathクエリ
     * @return ノード情報
     */
    private NodeList getNodeList(String xPath) {
        // Compiles the expression on every call. It returns null for a missing document, an empty
        // expression, or a compile or evaluation error, so callers cannot tell these cases from
        // each other.
        if (null == mDocument || null == xPath
                || 0 == xPath.length()) {
            return null;
        }
        try {
            XPathExpression expression = null;
            if (null != mXPath) {
                expression = mXPath.compile(xPath);
            }
            if (null != expression) {
                Object object = expression.evaluate(
                        mDocument, XPathConstants.NODESET);
                // The cast holds because NODESET was requested, which makes evaluate return a
                // NodeList.
                NodeList list = (NodeList) object;
                return list;
            }
        } catch (XPathExpressionException e) {
            AppLog.logThrowable(e);
        }
        return null;
    }

    /**
     * ノードの値の配列を取得します。
     *
     * @param xPath XPath
     * @param max   最大要素数
     * @return ノードの値の配列
     */
    private String[] getStringArray(String xPath, int max) {
        // Returns null rather than an empty array when nothing matches. max greater than zero caps
        // how many matches are read, and zero or less reads all of them. The loop stops at the
        // first node whose text content is null: if the expression "/" selects the Document node,
        // whose text content is null, the result is null.
        if (null == mDocument || null == xPath
                || 0 == xPath.length()) {
            return null;
        }
        String[] stringArray = null;
        NodeList list = getNodeList(xPath);
        if (null == list) {
            return null;
        }
        int count = list.getLength();
        if (0 == count) {
            return null;
        }
        if (max > 0) {
            count = Math.min(count, max);
        }

        ArrayList<String> buff = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            Node node = list.item(i);
            String str = node.getTextContent();
            if (null == str) {
                break;
            }
            buff.add(str);
        }
        if (buff.size() > 0) {
            stringArray = buff.toArray(new String[buff.size()]);
        }
        return stringArray;
    }

    /**
     * XPathクエリを利用して属性情報を取得します。
     *
     * @param xPath XPathクエリ
     * @return 属性情報
     */
    public String getAttribute(String xPath) {
        // String evaluation yields the string value of the first matched node, or an empty string
        // when nothing matches. A missing attribute therefore gives an empty string, not null, and
        // getValue returns that instead of its default. Evaluation errors are swallowed and give
        // null.
        String value = null;
        try {
            if (null != xPath && null != mXPath) {
                value = mXPath.evaluate(xPath, mDocument);
            }
        } catch (XPathExpressionException e) {
            //... Through.
        }
        return value;
    }

    /**
     * ノード構造をダンプ文字列で返します。
     *
     * @return ダンプ文字列
     */
    public String getDump() {
        // Returns an empty string when nothing was parsed.
        return getNodeDump(mDocument);
    }

    /**
     * 該当ノード数を取得します。
     *
     * @param xPath XPath
     * @return ノード数
     */
    public int getNodeCount(String xPath) {
        // Both "no match" and "invalid expression" come back as 0.
        if (null == mDocument
                || null == xPath
                || 0 == xPath.length()) {
            return 0;
        }
        NodeList list = getNodeList(xPath);
        if (null == list) {
            return 0;
        }
        return list.getLength();
    }

    /**
     * XPathクエリを利用してノード情報をダンプ文字列で取得します。
     *
     * @param xPath XPathクエリ
     * @return ダンプ文字列
     */
    public String getNodeDump(String xPath) {
        // Dumps only the first match; it returns null when there is no match or the query fails.
        NodeList list = getNodeList(xPath);
        if (null == list) {
            return null;
        }
        return (list.getLength() > 0) ? getNodeDump(list.item(0)) : null;
    }

    /**
     * ノードの値を文字列の配列で取得します。
     *
     * @param xPath XPath
     * @return ノードの値の配列
     */
    public String[] getStringArray(String xPath) {
        // A limit of 0 means every match is read.
        return getStringArray(xPath, 0);
    }

    /**
     * XPathクエリを利用してノードの値を取得します。
     * 検出項目が存在しない場合、デフォルト値が返却されます。
     *
     * @param xPath        XPathクエリ
     * @param defaultValue デフォルト値
     * @return ノードの値又はデフォルト値
     */
    public String getValue(String xPath, String defaultValue) {
        // Any "@" in the expression, even inside a predicate such as b[@id='1'], routes to
        // getAttribute. Such a query returns the first b's string value when one matches, but an
        // empty string instead of the default when none does.
        if (null == xPath) {
            return defaultValue;
        }
        String value = null;
        if (xPath.contains("@")) {
            value = getAttribute(xPath);
        } else {
            // A limit of 1 reads only the first match's text.
            String[] list = getStringArray(xPath, 1);
            if (null == list || list.length < 1) {
                value = null;
            } else {
                value = list[0];
            }
        }
        return (null == value ? defaultValue : value);
    }

    /**
     * ノードに値をセットします。
     *
     * @param xPath XPathクエリ
     * @param data  文字列
     * @return 成否
     */
    public boolean setValue(String xPath, String data) {
        // Only the first match changes. On an element, setTextContent replaces all of its children
        // with a single text node; on an attribute, it sets the attribute's value. The change
        // lives only in this in-memory document.
        if (null == mDocument
                || null == xPath || 0 == xPath.length()
                || null == data) {
            return false;
        }
        NodeList list = getNodeList(xPath);
        if (null == list) {
            return false;
        }
        if (list.getLength() < 1) {
            return false;
        }
        Node node = list.item(0);
        node.setTextContent(data);
        // The read-back check reports whether the write took effect. On the Document node,
        // setTextContent does nothing and its text content is null, so the result is false.
        return data.equals(list.item(0).getTextContent());
    }
}
