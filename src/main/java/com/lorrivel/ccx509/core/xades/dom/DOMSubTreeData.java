package com.lorrivel.ccx509.core.xades.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The node set of a DOM subtree (the root, its attributes, namespace declarations and all
 * descendants), as handed to canonicalization and transforms. Comment nodes are left out when
 * excludeComments is set.
 */
public class DOMSubTreeData implements NodeSetData<Node> {

    private final Node root;
    private final boolean excludeComments;

    public DOMSubTreeData(Node root, boolean excludeComments) {
        this.root = root;
        this.excludeComments = excludeComments;
    }

    /**
     * Nodes in document order; the list is built on each call.
     */
    @Override
    public Iterator<Node> iterator() {
        // Because the list is rebuilt on each call, DOM changes made after construction appear in
        // the next iteration.
        List<Node> nodes = new ArrayList<>();
        addSubTree(root, nodes);
        return nodes.iterator();
    }

    /**
     * Recursion depth equals the nesting depth of the subtree.
     */
    private void addSubTree(Node node, List<Node> nodes) {
        if (excludeComments && node.getNodeType() == Node.COMMENT_NODE) {
            return;
        }
        nodes.add(node);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // Attributes follow their element and come before its children. In DOM, xmlns
            // declarations are attribute nodes, so they are included here.
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                nodes.add(attrs.item(i));
            }
        }
        // A skipped comment's position is simply missing from the list; the order of all other
        // nodes stays document order.
        for (Node child = node.getFirstChild(); null != child; child = child.getNextSibling()) {
            addSubTree(child, nodes);
        }
    }
}
