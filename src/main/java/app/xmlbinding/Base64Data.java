/*
 * XMLBeans type for base64 binary content, adding nothing to XmlBase64Binary.
 */
package app.xmlbinding;

import org.apache.xmlbeans.XmlBase64Binary;

public interface Base64Data extends XmlBase64Binary {
}
