/*
 * XMLBeans element type whose name and count can be set, with count given as a BigInteger.
 */
package app.xmlbinding;

import java.math.BigInteger;

import org.apache.xmlbeans.XmlObject;

public interface SettingsType extends XmlObject {
    void setName(String name);
    void setCount(BigInteger count);
}
