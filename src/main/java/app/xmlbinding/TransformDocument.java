/*
 * XMLBeans document interface that exposes its transform child through getTransform. Its
 * SCHEMA_TYPE is resolved the same way as SignatureDocument's, from the same type-system name.
 */
package app.xmlbinding;

import app.schema.StringUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

public interface TransformDocument extends XmlObject {
    SchemaType SCHEMA_TYPE = (SchemaType) StringUtil.resolveType(
            TransformDocument.class,
            "schemaorg_apache_xmlbeans.system.s8C3F193EE11A2F798ACF65489B9E6078",
            "transforme335doctype");

    public TransformType getTransform();
}
