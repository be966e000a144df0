package norvetix.tools.math;

/**
 * Composes several criteria of a heuristic into one number, so that the criteria are compared in turn.
 */
public class CompositionMaker {

	/**
	 * Returns a score that orders variables by the smallest domain first and, between equal domain sizes, by the
	 * largest dynamic degree: the smaller the score, the better the variable. The dynamic degree must lie between 0
	 * and the maximum degree of the variables of the problem.
	 * 
	 * @param domainSize
	 *            the current size of the domain of the variable
	 * @param dynamicDegree
	 *            the dynamic degree of the variable
	 * @param maxVariableDegree
	 *            the maximum degree of the variables of the problem
	 * @return the composed score
	 */
	public static long maxMinD(int domainSize, int dynamicDegree, int maxVariableDegree) {
		return (long) domainSize * (maxVariableDegree + 1) - dynamicDegree;
	}
}
