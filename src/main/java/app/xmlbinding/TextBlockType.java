/*
 * XMLBeans element type with a single setter for its text.
 */
package app.xmlbinding;

import org.apache.xmlbeans.XmlObject;

public interface TextBlockType extends XmlObject {
    /**
     * テキストをセットする
     *
     * @param text
     */
    void setText(String text);
}
