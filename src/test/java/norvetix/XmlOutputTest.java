/*
 * Writes instances to an XML file in a temporary folder by running the program with -xml=FILE,
 * then parses the file with the JDK's DOM and checks its structure. write appends the option,
 * requires exit code 0 and no result line, then checks section counts, totals, scopes and
 * references before returning the document to the test. predicates joins each parameterised
 * constraint's predicate expression with its effective parameters, so a test compares one string
 * per constraint. Tests cover the test problem, the magic square, a random instance whose
 * relations are checked against the solver's solutions, abstraction levels, and a constraint with
 * no XML form that must stop the writing.
 */
package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import norvetix.constraints.global.AllOrdered;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances written in XML with <code>-xml=FILE</code>, read back with the JDK's DOM.
 */
public class XmlOutputTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so fixed file names
	 * never see a file left by another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Three variables that must be ordered: AllOrdered has no XML representation.
	 */
	public static class Ordered extends Problem {

		@Override
		public String getName() {
			return "Ordered";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
			parameters = new IParameters() {
			};
		}

		@Override
		protected void addVariables() {
			for (int i = 0; i < 3; i++)
				addVariable(new Variable(this, 0, 2));
		}

		@Override
		protected void addConstraints() {
			// The only constraint, which is why the expected error names C0.
			addConstraint(new AllOrdered(this, variables));
		}
	}

	/**
	 * getElementsByTagName searches the whole document in document order; copying into a list
	 * allows for-each loops and get(i).
	 */
	private static List<Element> elements(Document document, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = document.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++)
			elements.add((Element) nodes.item(i));
		return elements;
	}

	/**
	 * Writes the instance, reads it back and checks its counts, scopes and references; returns the document.
	 */
	private Document write(int nbVariables, int nbConstraints, String... args) throws Exception {
		File file = new File(folder.getRoot(), "instance.xml");
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		arguments.add("-xml=" + file);
		Run run = Run.of(arguments.toArray(new String[0]));
		assertEquals(run.toString(), 0, run.exitCode);
		// result() returns null when no verdict line such as SATISFIABLE was printed, so the
		// instance was written without being solved.
		assertEquals("not solved", null, run.result());
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		assertEquals("instance", document.getDocumentElement().getTagName());
		String[][] sections = { { "domains", "domain", "nbDomains" }, { "variables", "variable", "nbVariables" }, { "relations", "relation", "nbRelations" },
				{ "predicates", "predicate", "nbPredicates" }, { "constraints", "constraint", "nbConstraints" } };
		// For each section element, its count attribute must equal the number of its item tags in
		// the whole document; for example nbDomains must match the number of domain elements.
		for (String[] section : sections)
			for (Element element : elements(document, section[0]))
				assertEquals(section[2], element.getAttribute(section[2]), "" + elements(document, section[1]).size());
		assertEquals(nbVariables, elements(document, "variable").size());
		assertEquals(nbConstraints, elements(document, "constraint").size());
		Set<String> names = new HashSet<String>();
		for (Element variable : elements(document, "variable"))
			names.add(variable.getAttribute("name"));
		for (Element element : elements(document, "relation"))
			names.add(element.getAttribute("name"));
		for (Element element : elements(document, "predicate"))
			names.add(element.getAttribute("name"));
		// Every scope token must be a declared name, and its length must match the arity
		// attribute; the reference must name a relation or predicate, or be a global such as
		// "global:allDifferent".
		for (Element constraint : elements(document, "constraint")) {
			String[] scope = constraint.getAttribute("scope").split(" ");
			assertEquals(constraint.getAttribute("arity"), "" + scope.length);
			assertTrue(names.containsAll(Arrays.asList(scope)));
			String reference = constraint.getAttribute("reference");
			assertTrue(reference, names.contains(reference) || reference.startsWith("global:"));
		}
		return document;
	}

	/**
	 * Returns, by name, the expressions of the predicates followed by the effective parameters.
	 */
	private static Map<String, String> predicates(Document document) {
		Map<String, String> expressions = new HashMap<String, String>(), constraints = new HashMap<String, String>();
		for (Element predicate : elements(document, "predicate"))
			expressions.put(predicate.getAttribute("name"), predicate.getElementsByTagName("functional").item(0).getTextContent());
		// Constraints with no parameters child, such as those on relations or globals, are left
		// out of the map, so get returns null for them.
		for (Element constraint : elements(document, "constraint"))
			if (constraint.getElementsByTagName("parameters").getLength() > 0)
				constraints.put(constraint.getAttribute("name"),
						expressions.get(constraint.getAttribute("reference")) + " " + constraint.getElementsByTagName("parameters").item(0).getTextContent());
		return constraints;
	}

	@Test
	public void testProblemIsWrittenWithItsDomainsAndPredicates() throws Exception {
		Document document = write(5, 5, "problems.test.Problem0");
		List<String> domains = new ArrayList<String>();
		for (Element domain : elements(document, "domain"))
			domains.add(domain.getTextContent() + "/" + domain.getAttribute("nbValues"));
		// Each entry is the domain text and its nbValues; "1..5 11..15" holds 5 + 5 = 10 values.
		assertEquals(Arrays.asList("0..6/7", "1 5 10/3", "1..5 11..15/10"), domains);
		Map<String, String> constraints = predicates(document);
		assertEquals("ne(X0,X1) V0 V1", constraints.get("C0"));
		assertEquals("gt(abs(sub(X0,X1)),2) V3 V0", constraints.get("C1"));
		assertEquals("eq(abs(sub(X0,X1)),2) V2 V0", constraints.get("C2"));
		assertEquals("and(le(sub(X1,2),X0),le(X0,add(X2,2))) V1 V2 V3", constraints.get("C3"));
		assertEquals("ne(X0,X1) V1 V4", constraints.get("C4"));
		// Five constraints but only four predicates: C0 and C4 both use ne(X0,X1) and share one
		// predicate.
		assertEquals("identical predicates shared", 4, elements(document, "predicate").size());
	}

	@Test
	public void magicSquareWritesAGlobalAllDifferentAndTheSums() throws Exception {
		Document document = write(9, 9, "problems.magicSquare.Problem0", "order=3", "global=yes");
		assertEquals(1, elements(document, "domain").size());
		// Index 8 is the ninth and last constraint, after the eight sums; C7 is the diagonal V2 V4
		// V6.
		Element allDifferent = elements(document, "constraint").get(8);
		assertEquals("global:allDifferent", allDifferent.getAttribute("reference"));
		assertEquals("V0 V1 V2 V3 V4 V5 V6 V7 V8", allDifferent.getAttribute("scope"));
		assertEquals("eq(add(add(X0,X1),X2),15) V2 V4 V6", predicates(document).get("C7"));
	}

	/**
	 * The relations hold the allowed tuples: the assignments they allow are the solutions the solver finds.
	 */
	@Test
	public void randomInstanceWritesItsRelations() throws Exception {
		String[] args = { "problems.structuredRandomProblem.Problem0", "nbVariables=6", "domainSize=3", "arity=2", "nbConstraints=9", "tightnessMode=1", "tightness=0.3",
				"seed=1", "length=2" };
		Document document = write(6, 9, args);
		Map<String, Set<String>> relations = new HashMap<String, Set<String>>();
		for (Element relation : elements(document, "relation")) {
			assertEquals("supports", relation.getAttribute("semantics"));
			Set<String> tuples = new HashSet<String>(Arrays.asList(relation.getTextContent().split("\\|")));
			assertEquals(relation.getAttribute("nbTuples"), "" + tuples.size());
			// A binary relation over domain size 3 has 9 pairs; tightness 0.3 removes (int) 2.7 =
			// 2, leaving 7 allowed tuples.
			assertEquals("9 - (int) (0.3 * 9) tuples", 7, tuples.size());
			relations.put(relation.getAttribute("name"), tuples);
		}
		TreeSet<String> allowed = new TreeSet<String>();
		// Six variables over three values give 3^6 = 729 assignments, all enumerated.
		for (int n = 0; n < 729; n++) {
			// Base-3 digits of n, most significant first, with t[i] as the value of Vi; n = 5
			// gives [0, 0, 0, 0, 1, 2].
			int[] t = { n / 243, n / 81 % 3, n / 27 % 3, n / 9 % 3, n / 3 % 3, n % 3 };
			boolean ok = true;
			for (Element constraint : elements(document, "constraint")) {
				// A scope "V3 V0" becomes indices 3 and 0, and the tuple looked up is "t[3] t[0]".
				// Only two positions are read, which matches arity=2.
				String[] scope = constraint.getAttribute("scope").replace("V", "").split(" ");
				// The &= keeps evaluating every constraint; the assignment is allowed only if
				// every relation contains its pair.
				ok &= relations.get(constraint.getAttribute("reference")).contains(t[Integer.parseInt(scope[0])] + " " + t[Integer.parseInt(scope[1])]);
			}
			if (ok)
				allowed.add(Arrays.toString(t));
		}
		String[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = "-search/solver@nbSolutions=0";
		TreeSet<String> solutions = new TreeSet<String>();
		for (Map<String, Integer> solution : Run.of(all).solutions())
			solutions.add(Arrays.toString(Run.values(solution)));
		// Both sides are sorted sets of printed arrays, so the solver must find exactly the
		// assignments the written relations allow.
		assertEquals(solutions, allowed);
	}

	/**
	 * With -levels, the file holds the instance as the problem class builds it alone: with its sum over the
	 * categories, which an abstraction level would move to the abstract problem.
	 */
	@Test
	public void abstractionLevelsLeaveTheWrittenInstanceUnchanged() throws Exception {
		// The counts 8 and 12 are those of the problem built without levels, so this checks that
		// -levels=1 does not change what is written.
		write(8, 12, "problems.selection.Problem0", "nbObjects=8", "nbMachineCategories=3", "nbSharings=3", "nbIncompatibilities=4", "selectionSum=4",
				"version=3", "seed=7", "-levels=1", "abstractVersion=3", "reformulation=1");
	}

	@Test
	public void aConstraintWithoutRepresentationIsReportedAndNothingIsWritten() {
		File file = new File(folder.getRoot(), "ordered.xml");
		Run run = Run.of(Ordered.class.getName(), "-xml=" + file);
		assertEquals(1, run.exitCode);
		// The error must name the constraint and its class, be the only line on standard error,
		// and leave no file behind.
		assertTrue(run.err, run.err.startsWith("error: MissingImplementationException: constraint C0 (norvetix.constraints.global.AllOrdered)"));
		assertEquals(run.err, 1, run.err.trim().split("\n").length);
		assertFalse(file.exists());
	}
}
