/*
 * Base for all-different constraints. The constructor builds the constraint key from its signature
 * and relative class name, then registers a symmetry matching for that key. checkRealValues
 * rejects any repeated value, and updateElement marks the XML element with the global allDifferent
 * reference.
 */
package norvetix.constraints.global;

import norvetix.constraints.Constraint;
import norvetix.instance.InstanceTokens;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractAllDifferent extends Constraint implements GlobalConstraint {

	/****************************************************************************
	 ************************************ Explanations **************************
	 ****************************************************************************/

	@Override
	public boolean isGACGuaranteed() {
		// Tells callers that filtering by these constraints is not guaranteed to reach GAC.
		return false;
	}


	/****************************************************************************
	 ************************** Management of Symmetries ************************
	 ****************************************************************************/

	private void manageSymmetryMatching() {

		// An entry already stored for this key is kept as it is; only a missing one is created.
		if (mapOfVariableSymmetryMatchings.get(key) != null)
			return;

		int[] symmetryMatching = new int[involvedVariables.length];
		// One entry per involved variable, each set to the same value 1.
		Arrays.fill(symmetryMatching, 1);
		mapOfVariableSymmetryMatchings.put(key,symmetryMatching);
	}


	/****************************************************************************
	 ********************************** Building ********************************
	 ****************************************************************************/

	public AbstractAllDifferent(Problem problem, Variable[] scope) {
		super(problem, scope);
		// The key must be set before manageSymmetryMatching, which looks it up.
		key = getSignature().append(Toolkit.getRelativeClassNameOf(this)).toString();
		manageSymmetryMatching();
	}

	/****************************************************************************
	 ****************************** Satisfiability ******************************
	 ****************************************************************************/

	@Override
	public boolean checkRealValues(int[] realValues) {
		// Compares every pair once, so n values cost n(n-1)/2 tests. With zero or one value the
		// loop body never runs and the result is true, while (3,5,3) fails at pair 0,2.
		for (int i = 0; i < realValues.length - 1; i++)
			for (int j = i + 1; j < realValues.length; j++)
				if (realValues[i] == realValues[j]) return false;
		return true;
	}


	/****************************************************************************
	 ******************************* Miscellaneous ******************************
	 ****************************************************************************/

	@Override
	public void updateElement(Document doc, Element cons, boolean canonicalForm) {
		cons.setAttribute("reference", InstanceTokens.getGlobalNameOf("allDifferent"));
	}

}
