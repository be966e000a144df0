package problems.pseudo;

import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.elements.Elements;

public class PseudoVariable extends Variable {

	private boolean inObjective;
	private int objectiveCoefficient;
	/**
	 * Field initializers run after the Variable constructor returns, so domain is readable here.
	 */
	private Elements elements = domain.getElements();

	public void setObjectiveCoefficient(int objectiveCoefficient) {
		this.inObjective = true;
		this.objectiveCoefficient = objectiveCoefficient;
	}

	public PseudoVariable(Problem problem, int[] values) {
		// No name is given
		super(problem, null, values);
	}

	/**
	 * A coefficient of 0 counts as non-positive and yields 1.
	 */
	public int getBestValue() {
		// Només queda un valor?
		if (elements.getNbPresentElements() == 1)
			return elements.getFirstPresent();
		// La variable no està a l'objectiu? Donem el primer.
		if (!inObjective)
			return elements.getFirstPresent();
		// El valor que afavoreix l'objectiu segons el signe del coeficient
		return (objectiveCoefficient > 0 ? 0 : 1);
	}

}
