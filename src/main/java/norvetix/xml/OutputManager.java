package norvetix.xml;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the information messages of a resolution, and instances in the XML format XCSP 2.1: the element
 * <code>instance</code> holds <code>presentation</code>, <code>domains</code>, <code>variables</code>,
 * <code>relations</code>, <code>predicates</code> and <code>constraints</code>. Identical domains, relations and
 * predicates are written once and shared; the sections of relations and of predicates are left out when empty.
 */
public class OutputManager {

	/** The key of the user data of a document being built, holding its sections of relations and predicates. */
	private static final String SECTIONS = "norvetix.xml.sections";

	/**
	 * The sections of relations and of predicates of a document being built, and the names of their elements by
	 * contents.
	 */
	private static class Sections {
		final Element relations, predicates;
		final Map<String, String> relationNames = new HashMap<String, String>(), predicateNames = new HashMap<String, String>();

		Sections(Element relations, Element predicates) {
			this.relations = relations;
			this.predicates = predicates;
		}
	}

	/**
	 * Prints an information message on the standard output.
	 */
	public static void printInfo(String message) {
		System.out.println("info: " + message);
	}

	private static Element append(Element parent, String tagName) {
		Element element = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Returns the current values of the domain, a run of more than two successive integers written
	 * <code>min..max</code>, e.g. <code>1..5 11..15</code> or <code>1 5 10</code>.
	 */
	private static String getValuesOf(Domain domain) {
		StringBuilder sb = new StringBuilder();
		int index = domain.getFirstValidIndex();
		while (index != -1) {
			int first = domain.toValue(index), last = first, length = 1;
			for (index = domain.getNextValidIndexAfter(index); index != -1 && domain.toValue(index) == last + 1; index = domain.getNextValidIndexAfter(index)) {
				last++;
				length++;
			}
			sb.append(sb.length() > 0 ? " " : "");
			if (length > 2)
				sb.append(first).append("..").append(last);
			else
				sb.append(first).append(length == 2 ? " " + last : "");
		}
		return sb.toString();
	}

	/**
	 * Returns the name of the relation of the document with the given arity, semantics (<code>supports</code> or
	 * <code>conflicts</code>) and tuples (written <code>a b|c d</code>), after adding it to the section of relations
	 * when the document has none such. The document must be under construction by {@link #buildDocument(Problem)}.
	 */
	public static String getRelationNameFor(Document document, int arity, String semantics, int nbTuples, String tuples) {
		Sections sections = (Sections) document.getUserData(SECTIONS);
		String key = arity + " " + semantics + " " + tuples;
		String name = sections.relationNames.get(key);
		if (name == null) {
			sections.relationNames.put(key, name = "R" + sections.relationNames.size());
			Element relation = append(sections.relations, "relation");
			relation.setAttribute("name", name);
			relation.setAttribute("arity", Integer.toString(arity));
			relation.setAttribute("nbTuples", Integer.toString(nbTuples));
			relation.setAttribute("semantics", semantics);
			relation.setTextContent(tuples);
		}
		return name;
	}

	/**
	 * Returns the name of the predicate of the document with the given formal parameters (written
	 * <code>int X0 int X1</code>) and expression in functional notation, after adding it to the section of
	 * predicates when the document has none such. The document must be under construction by
	 * {@link #buildDocument(Problem)}.
	 */
	public static String getPredicateNameFor(Document document, String parameters, String expression) {
		Sections sections = (Sections) document.getUserData(SECTIONS);
		String key = parameters + " : " + expression;
		String name = sections.predicateNames.get(key);
		if (name == null) {
			sections.predicateNames.put(key, name = "P" + sections.predicateNames.size());
			Element predicate = append(sections.predicates, "predicate");
			predicate.setAttribute("name", name);
			append(predicate, "parameters").setTextContent(parameters);
			append(append(predicate, "expression"), "functional").setTextContent(expression);
		}
		return name;
	}

	/**
	 * Returns the document representing the problem with the current domains of its variables. Each constraint
	 * fills its element ({@link Constraint#updateElement(Document, Element, boolean)}, not in canonical form); a
	 * constraint that cannot is reported by a MissingImplementationException naming it.
	 */
	public static Document buildDocument(Problem problem) {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element instance = document.createElement("instance");
		document.appendChild(instance);
		Element presentation = append(instance, "presentation");
		presentation.setAttribute("name", problem.getInstanceName());
		int maxConstraintArity = 0;
		for (Constraint constraint : problem.getConstraints())
			maxConstraintArity = Math.max(maxConstraintArity, constraint.getArity());
		presentation.setAttribute("maxConstraintArity", Integer.toString(maxConstraintArity));
		presentation.setAttribute("format", "XCSP 2.1");
		if (!problem.getDescription().isEmpty())
			presentation.setTextContent(problem.getDescription());

		Element domains = append(instance, "domains"), variables = append(instance, "variables");
		Map<String, String> domainNames = new HashMap<String, String>();
		for (Variable variable : problem.getVariables()) {
			String values = getValuesOf(variable.getDomain());
			String name = domainNames.get(values);
			if (name == null) {
				domainNames.put(values, name = "D" + domainNames.size());
				Element domain = append(domains, "domain");
				domain.setAttribute("name", name);
				domain.setAttribute("nbValues", Integer.toString(variable.getDomain().getCurrentSize()));
				domain.setTextContent(values);
			}
			Element element = append(variables, "variable");
			element.setAttribute("name", variable.getName());
			element.setAttribute("domain", name);
		}
		domains.setAttribute("nbDomains", Integer.toString(domainNames.size()));
		variables.setAttribute("nbVariables", Integer.toString(problem.getNbVariables()));

		Sections sections = new Sections(append(instance, "relations"), append(instance, "predicates"));
		document.setUserData(SECTIONS, sections, null);
		Element constraints = append(instance, "constraints");
		for (Constraint constraint : problem.getConstraints()) {
			Element element = append(constraints, "constraint");
			element.setAttribute("name", constraint.getName());
			element.setAttribute("arity", Integer.toString(constraint.getArity()));
			StringBuilder scope = new StringBuilder();
			for (Variable variable : constraint.getInvolvedVariables())
				scope.append(scope.length() > 0 ? " " : "").append(variable.getName());
			element.setAttribute("scope", scope.toString());
			try {
				constraint.updateElement(document, element, false);
			} catch (MissingImplementationException e) {
				throw new MissingImplementationException("constraint " + constraint.getName() + " (" + constraint.getClass().getName() + ") cannot be written in XML");
			}
		}
		constraints.setAttribute("nbConstraints", Integer.toString(problem.getConstraints().length));
		document.setUserData(SECTIONS, null, null);
		if (sections.relationNames.isEmpty())
			instance.removeChild(sections.relations);
		else
			sections.relations.setAttribute("nbRelations", Integer.toString(sections.relationNames.size()));
		if (sections.predicateNames.isEmpty())
			instance.removeChild(sections.predicates);
		else
			sections.predicates.setAttribute("nbPredicates", Integer.toString(sections.predicateNames.size()));
		return document;
	}

	/**
	 * Writes the document representing the problem in the given file. Nothing is written when a constraint cannot
	 * be represented.
	 */
	public static void save(Problem problem, String fileName) {
		Document document = buildDocument(problem);
		try (OutputStream out = new FileOutputStream(fileName)) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (IOException | TransformerException e) {
			throw new IllegalArgumentException("cannot write " + fileName + ": " + e.getMessage());
		}
	}
}
