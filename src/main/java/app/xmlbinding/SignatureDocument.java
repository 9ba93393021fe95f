/*
 * XMLBeans document interface whose SCHEMA_TYPE is looked up once, when the interface initializes.
 * The lookup goes through StringUtil.resolveType with this interface and two type-system names.
 */
package app.xmlbinding;

import app.schema.StringUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

public interface SignatureDocument extends XmlObject {
    SchemaType SCHEMA_TYPE = (SchemaType) StringUtil.resolveType(
            SignatureDocument.class,
            "schemaorg_apache_xmlbeans.system.s8C3F193EE11A2F798ACF65489B9E6078",
            "signature5269doctype");
}
