package norvetix.tools.norvetixParameters;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives the values of the configuration: an XML document <code>configuration</code> holding one element
 * <code>level</code> per abstraction level (a level past the last one reads the last one). A value is the
 * attribute of an element given by its path under the level, such as
 * <code>search/propagationTechnique@class</code>. The default document is the resource
 * <code>configuration.xml</code>.
 */
public class ConfigurationManager {

	private static Document document;

	/**
	 * Loads the configuration from the given file, or the default one when the file is null.
	 */
	public static void load(String fileName) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			if (fileName != null)
				document = factory.newDocumentBuilder().parse(new File(fileName));
			else
				try (InputStream in = ConfigurationManager.class.getResourceAsStream("/configuration.xml")) {
					document = factory.newDocumentBuilder().parse(in);
				}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read the configuration " + (fileName == null ? "configuration.xml" : fileName) + ": " + e.getMessage());
		}
	}

	private static Element[] getLevels() {
		if (document == null)
			load(null);
		List<Element> levels = new ArrayList<Element>();
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals("level"))
				levels.add((Element) n);
		if (levels.isEmpty())
			throw new IllegalArgumentException("the configuration holds no level");
		return levels.toArray(new Element[0]);
	}

	private static Element getChild(Element parent, String name, boolean create) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		if (!create)
			return null;
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Sets the attribute of the element of the given path at every level.
	 */
	public static void override(String path, String attribute, String value) {
		for (Element element : getLevels()) {
			for (String name : path.split("/"))
				element = getChild(element, name, true);
			element.setAttribute(attribute, value);
		}
	}

	/**
	 * Returns the attribute of the element of the given path at the given level; a missing key is an error.
	 */
	public static String getString(int level, String path, String attribute) {
		Element[] levels = getLevels();
		Element element = levels[Math.min(level, levels.length - 1)];
		for (String name : path.split("/"))
			if (element != null)
				element = getChild(element, name, false);
		if (element == null || !element.hasAttribute(attribute))
			throw new IllegalArgumentException("missing configuration key " + path + "@" + attribute);
		return element.getAttribute(attribute);
	}

	public static int getInt(int level, String path, String attribute) {
		String value = getString(level, path, attribute);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("configuration key " + path + "@" + attribute + " is not an integer: " + value);
		}
	}

	public static boolean getBoolean(int level, String path, String attribute) {
		return Boolean.parseBoolean(getString(level, path, attribute).trim());
	}

	/**
	 * Returns true when the revision manager of the given phase is RevisionManager6.
	 */
	public static boolean isRevisionManager6(int level, String phase) {
		return getString(level, phase + "/propagationTechnique/revisionManager", "class").endsWith(".RevisionManager6");
	}
}
