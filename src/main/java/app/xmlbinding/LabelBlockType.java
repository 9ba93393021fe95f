package app.xmlbinding;

import org.apache.xmlbeans.XmlObject;

/**
 * XMLBeans type for a block whose label can be set.
 */
public interface LabelBlockType extends XmlObject {
    /**
     * ラベルをセットする
     *
     * @param label ラベル
     */
    void setLabel(String label);
}
