/*
 * Serves configuration values from the trimmed text of nodes found by name under an XML DOM node;
 * object lookups always return null.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.core.xades.MyXMLUtils;

import java.util.Objects;

import org.w3c.dom.Node;

public class ConfigXmlSource extends ConfigPropertiesSource {

    private final Node root;
    
    public ConfigXmlSource(Node rootNode) {
        // Rejects a null root up front so later lookups never dereference it.
        this.root = Objects.requireNonNull(rootNode);
    }

    @Override
    public String getProperty(String name) {
        
        Node node = MyXMLUtils.getChildWithName(this.root, name);
        if (null == node) {
            return null;
        }
        
        String value = node.getTextContent();
        if (null != value) {
            value = value.trim();
        }
        return value;
    }

    @Override
    public Object getPropertyObject(String name) {
        return null;
    }
}
