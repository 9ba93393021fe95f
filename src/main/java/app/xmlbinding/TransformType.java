/*
 * XMLBeans element type with no members beyond XmlObject; TransformDocument.getTransform returns
 * it.
 */
package app.xmlbinding;

import org.apache.xmlbeans.XmlObject;

public interface TransformType extends XmlObject {
}
