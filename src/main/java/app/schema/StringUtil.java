package app.schema;

import org.apache.xmlbeans.SchemaComponent;
import org.apache.xmlbeans.XmlBeans;

public final class StringUtil {
    private StringUtil() {
    }

    /** Resolves a schema component of the named compiled type system, as found by the class's loader. */
    public static SchemaComponent resolveType(Class<?> cls, String system, String handle) {
        return XmlBeans.typeSystemForClassLoader(cls.getClassLoader(), system).resolveHandle(handle);
    }
}
