/*
 * Checks in-process the pieces that the solver runs rely on: predicates evaluated by
 * IntensionConstraint, the removal levels and iteration of Elements, and configuration values read
 * by path and key.
 */
package norvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.elements.Elements;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import org.junit.Test;

/**
 * The rules the jobs rest on: predicates, domains and their removals, and the configuration.
 */
public class ModelRulesTest {

	/**
	 * A problem without variables, to which the tests add their own.
	 */
	static class Empty extends Problem {
		@Override
		public String getName() {
			return "Empty";
		}

		@Override
		protected void setParametersOfInstance(int numInstance) {
		}

		@Override
		protected void addVariables() {
		}

		@Override
		protected void addConstraints() {
		}
	}

	private static boolean holds(String predicate, int x, int y) {
		Empty problem = new Empty();
		// One-value domains named x and y let the predicates refer to the scope by name.
		Variable[] scope = { new Variable(problem, "x", new int[] { x }), new Variable(problem, "y", new int[] { y }) };
		return new IntensionConstraint(problem, scope, predicate).checkRealValues(new int[] { x, y });
	}

	@Test
	public void predicatesEvaluateEveryOperator() {
		assertTrue(holds("eq(add(x,y),7)", 3, 4));
		assertTrue(holds("eq(sub(x,y),-1)", 3, 4));
		assertTrue(holds("eq(mul(x,y),12)", 3, 4));
		assertTrue(holds("and(eq(div(y,x),2),eq(mod(y,x),1))", 3, 7));
		assertTrue(holds("eq(abs(sub(x,y)),neg(sub(x,y)))", 3, 4));
		assertTrue(holds("and(lt(x,y),and(le(x,x),and(gt(y,x),ge(y,y))))", 3, 4));
		assertFalse(holds("or(ne(x,x),not(ne(x,y)))", 3, 4));
		// eq takes three arguments here: it is true when all are equal and false when y differs.
		assertTrue(holds("eq(x,x,x)", 3, 4));
		assertFalse(holds("eq(x,x,y)", 3, 4));
		// built by PredicateTokens, with spaces tolerated
		assertTrue(holds(PredicateTokens.le(PredicateTokens.add("mul(2, x)", "y"), 10), 3, 4));
		// Each malformed predicate must throw an IllegalArgumentException whose message contains
		// the predicate.
		for (String wrong : new String[] { "foo(x,y)", "eq(x,z)", "eq(x", "not(x,y)", "eq(x,y))" })
			try {
				holds(wrong, 3, 4);
				fail(wrong);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains(wrong));
			}
	}

	@Test
	public void removalsAreUndoneByLevelAndIterationSkipsThem() {
		Elements elements = new Elements(130);
		// 130 elements need three 64-bit words.
		assertEquals(3, elements.getBinaryRepresentation().length);
		// The second argument is the removal level: 0 is removed at level 0, 64 at level 1, and 65
		// and 129 at level 2.
		elements.remove(0, 0);
		elements.remove(64, 1);
		elements.remove(65, 2);
		elements.remove(129, 2);
		assertEquals(1, elements.getFirstPresent());
		// 64 and 65 are both removed, so both searches land on 66.
		assertEquals(66, elements.getNextPresent(63));
		assertEquals(66, elements.getNextPresent(64));
		assertEquals(128, elements.getLastPresent());
		// Word 1 covers elements 64 to 127; its two low bits are 64 and 65.
		assertEquals(0L, elements.getBinaryRepresentation()[1] & 3L);
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(2);
		// Restoring levels 2 and above brings back 65 and 129, leaving 130 minus 2 removed = 128.
		assertEquals(128, elements.getNbPresentElements());
		assertTrue(elements.isPresent(65) && elements.isPresent(129) && !elements.isPresent(64));
		elements.restoreElementsAtLevelGreaterThanOrEqualTo(1);
		// Element 0, removed at level 0, stays removed.
		assertFalse(elements.isPresent(0));
		assertEquals(-1, new Elements(0).getFirstPresent());
	}

	@Test
	public void configurationReadsTheLastLevelAndNamesMissingKeys() {
		ConfigurationManager.load(null);
		assertEquals("1", ConfigurationManager.getString(5, "search/solver", "nbSolutions"));
		// override makes the next read of this key return 3.
		ConfigurationManager.override("search/solver", "nbSolutions", "3");
		assertEquals(3, ConfigurationManager.getInt(0, "search/solver", "nbSolutions"));
		try {
			ConfigurationManager.getInt(0, "search/nothing", "mode");
			fail();
		} catch (IllegalArgumentException e) {
			// The message names the missing key as path@key.
			assertTrue(e.getMessage().contains("search/nothing@mode"));
		}
		// Reloads the configuration so the override does not reach tests that read it later.
		ConfigurationManager.load(null);
	}
}
