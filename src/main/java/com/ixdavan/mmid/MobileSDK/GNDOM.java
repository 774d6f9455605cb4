package com.ixdavan.mmid.MobileSDK;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The lookups here match direct children only, by exact node name. Deeper descendants are not
 * searched.
 */
class GNDOM {

	// parses a DOM-formatted string into a node-tree object
	
	static Node parseDOM(String dom) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// refuse document type declarations so no external entities get resolved
		try {
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			// Any parse, stream or configuration failure returns null, so callers must check for
			// it.
			Document doc = docBuilder.parse(new InputSource(new StringReader(dom)));
			return doc.getDocumentElement();
		} catch (SAXException e) {
			// xml parse error
			return null;
		} catch (IOException e) {
			// stream error
			return null;
		} catch (ParserConfigurationException e) {
			// parser config error
			return null;
		}  
	}
	
	// gets the child nodes of parentNode with the specified tag name

	static ArrayList<Node> childNodesNamed(Node parentNode, String nodeName) {
		GNAssert.Assert(parentNode != null, "parent node is null");
		GNAssert.Assert((nodeName != null) && (nodeName.length() > 0), "tagname is null");
	
		// Returns an empty list when no child has that name.
		NodeList children = parentNode.getChildNodes();
		ArrayList<Node> namedChildren = new ArrayList<Node>();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(nodeName)) {
				namedChildren.add(child);
			}
		}
		return namedChildren;
	}
	
	// gets a single child node with the specified name, asserting that it is indeed unique

	static Node singleChildNodeNamed(Node node, String nodeName) {
		GNAssert.Assert(node != null, "parent node is null");
		GNAssert.Assert((nodeName != null) && (nodeName.length() > 0), "tagname is null");
		
		Node foundNode = null;
		NodeList children = node.getChildNodes();
		for (int i = 0 ; i < children.getLength() ; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals(nodeName)) {
				GNAssert.Assert(foundNode == null, "node with same tagname appears more than once");
				foundNode = child;
			}
		}
		// A missing node also fails the assert. Use optionalSingleChildNodeValue when the node may
		// be absent.
		GNAssert.Assert(foundNode != null, "node with tagname not found");
		return foundNode;
	}
	
	/**
	 * Returns null for an element with no children. With several children, such as text split
	 * around a CDATA section, it concatenates their values and skips children whose value is null.
	 */
	static String getNodeValue(Node node) {
		NodeList children = node.getChildNodes();
		int n_children = children.getLength();

		if (0 == n_children)
			return null;
		
		if (1 == n_children) {
			return node.getFirstChild().getNodeValue(); // the most common case (optimization)
		} else {
			StringBuilder stringBuilder = new StringBuilder(256);
			for (int i = 0 ; i < children.getLength() ; i++) {
				Node child = children.item(i);
				String value = child.getNodeValue();
				if (value != null)
					stringBuilder.append(value);
			}
			return stringBuilder.toString();
		}
	}
	
	static String singleChildNodeValue(Node node, String nodeName) {
		Node child = singleChildNodeNamed(node, nodeName);
		return getNodeValue(child);
	}
	
	static String optionalSingleChildNodeValue(Node node, String nodeName) {
	  	ArrayList<Node> list = childNodesNamed(node, nodeName);

    	// Zero matches or more than one match both yield null rather than an assertion failure.
    	if (1 == list.size())
    		return singleChildNodeValue(node, nodeName);
    	else
    		return null;
	}
	
	static String attributeValue(Node node, String attrName) {
		GNAssert.Assert(node != null, "node is null");
		NamedNodeMap att = node.getAttributes();
		// Nodes without an attribute map fail the assert, while a missing attribute returns null.
		GNAssert.Assert(att != null, "node has no attributes");
		Node n = att.getNamedItem(attrName);
		if (n == null)
			return null;
		return n.getNodeValue();
	}
	
	// returns an object []
	// [0] -> (String) status of the response
	// [1] -> (String) message for the response
	// [2] -> (Node) RESPONSE node
	
	static Object[] parseResponse(Node responsesNode) {
		GNAssert.Assert(responsesNode != null, "responsesNode node is null");
		GNAssert.Assert(responsesNode.getNodeName().equals("RESPONSES"), "expected RESPONSES node");
		String status;
		Node responseNode;
		String message = null;

		ArrayList<Node> responseNodes = childNodesNamed(responsesNode, "RESPONSE");
		
		// exactly one RESPONSE node is expected
		if (responseNodes.size() == 0 || responseNodes.size() > 1) {
			status = "ERROR";
			responseNode = null;
		} else {
			responseNode = singleChildNodeNamed(responsesNode, "RESPONSE");
			status = attributeValue(responseNode, "STATUS");
		}
		
		if (status.equals("OK")) {
			// no message necessary
		} else if (status.equals("ERROR")) {
			// MESSAGE is searched among the children of RESPONSES. Zero or several MESSAGE nodes
			// leave the message null.
			if (childNodesNamed(responsesNode, "MESSAGE").size() == 1) {
				message = singleChildNodeValue(responsesNode, "MESSAGE");
			}
		} else if (status.equals("NO_MATCH")) {
			// no message necessary
		} else {
			// unrecognized status type; for now, we treat it as error, but save it
			// for debugging/diagnostics.
			
			message = "unsupported <RESPONSE> status \"" + status + "\"";
			// Callers only ever see OK, ERROR or NO_MATCH. The unknown status is kept in the
			// message.
			status = "ERROR";
		}
		
		Object[] r = new Object[3];
		r[0] = status;
		r[1] = message;
		r[2] = responseNode;
		
		return r;
	}
}
