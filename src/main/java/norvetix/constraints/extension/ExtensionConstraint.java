package norvetix.constraints.extension;

import norvetix.constraints.ConflictsStructure;
import norvetix.constraints.Constraint;
import norvetix.constraints.TupleManager;
import norvetix.constraints.extension.structures.Bits;
import norvetix.constraints.extension.structures.Conflicts;
import norvetix.constraints.extension.structures.ExtensionStructure;
import norvetix.constraints.extension.structures.Supports;
import norvetix.constraints.extension.structures.SupportsSTRb;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A constraint given by the list of its allowed tuples or by the list of its forbidden tuples. It owns the
 * extension structure whose class is named by <code>problem/extensionStructure@class</code>, and the conflicts
 * structure counting its forbidden tuples.
 * <p>
 * The structure is given the tuples it is made for: <code>Conflicts</code> the forbidden ones,
 * <code>Supports</code> and <code>SupportsSTRb</code> the allowed ones, any other structure (<code>TuplesList</code>,
 * <code>Bits</code>) the tuples as the constraint was given them. <code>Bits</code> represents binary constraints
 * only: configured for a constraint of another arity, it is refused with an error.
 */
public class ExtensionConstraint extends Constraint {

	/**
	 * The number of residues that RevisionManager6 may create: one per value of each variable of the binary
	 * constraints represented by bit vectors (<code>Bits</code>) built so far.
	 */
	private static long nbResidues;

	/**
	 * Returns the number of residues that RevisionManager6 may create; 0 when no constraint is represented by bit
	 * vectors.
	 */
	public static long getNbResidues() {
		return nbResidues;
	}

	protected ExtensionStructure extensionStructure;

	/** The buffer holding the indexes of a checked tuple of real values. */
	private final int[] indexes;

	/**
	 * Builds a constraint from tuples of values, given in the order of the scope: the allowed tuples when
	 * allowedTuples is true, the forbidden ones otherwise. Tuples holding a value outside the domains are ignored.
	 */
	public ExtensionConstraint(Problem problem, Variable[] scope, int[][] tuples, boolean allowedTuples) {
		super(problem, scope);
		indexes = new int[scope.length];
		int[][] listed = toIndexTuples(tuples);
		int[][] unlisted = null;
		extensionStructure = buildExtensionStructure();
		boolean structureAllowed = extensionStructure instanceof Conflicts ? false
				: extensionStructure instanceof Supports || extensionStructure instanceof SupportsSTRb ? true : allowedTuples;
		if (allowedTuples || structureAllowed != allowedTuples)
			unlisted = complementOf(listed);
		conflictsStructure = new ConflictsStructure(this, allowedTuples ? unlisted : listed);
		extensionStructure.setSupports(toValueTuples(structureAllowed == allowedTuples ? listed : unlisted), structureAllowed);
		if (extensionStructure instanceof Bits)
			nbResidues += scope[0].getDomain().getMaximumSize() + scope[1].getDomain().getMaximumSize();
	}

	/**
	 * Returns a new instance of the structure class of the configuration.
	 */
	private ExtensionStructure buildExtensionStructure() {
		String className = ConfigurationManager.getString(problem.getLevelInResolution(), "problem/extensionStructure", "class");
		try {
			Class<?> structureClass = Class.forName(className);
			if (Bits.class.isAssignableFrom(structureClass) && getArity() != 2)
				throw new IllegalArgumentException(className + " represents binary constraints only, not constraints of arity " + getArity());
			return (ExtensionStructure) structureClass.getConstructor(Constraint.class).newInstance(this);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new IllegalArgumentException("cannot build " + className + ": " + e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("cannot build " + className + " (problem/extensionStructure@class): " + e);
		}
	}

	/**
	 * Returns the tuples of indexes of the given tuples of values, sorted lexicographically.
	 */
	private int[][] toIndexTuples(int[][] tuples) {
		List<int[]> list = new ArrayList<int[]>();
		for (int[] tuple : tuples) {
			int[] t = new int[tuple.length];
			boolean inDomains = true;
			for (int i = 0; i < t.length; i++) {
				t[i] = involvedVariables[i].getDomain().toIndex(tuple[i]);
				inDomains = inDomains && t[i] >= 0;
			}
			if (inDomains)
				list.add(t);
		}
		int[][] indexTuples = list.toArray(new int[0][]);
		Arrays.sort(indexTuples, Toolkit.lexicographicComparator);
		return indexTuples;
	}

	private int[][] toValueTuples(int[][] indexTuples) {
		int[][] tuples = new int[indexTuples.length][involvedVariables.length];
		for (int i = 0; i < tuples.length; i++)
			for (int j = 0; j < involvedVariables.length; j++)
				tuples[i][j] = involvedVariables[j].getDomain().toValue(indexTuples[i][j]);
		return tuples;
	}

	/**
	 * Returns, in lexicographic order, the tuples of indexes of the domains that are not in the given sorted list.
	 */
	private int[][] complementOf(int[][] sortedIndexTuples) {
		List<int[]> list = new ArrayList<int[]>();
		TupleManager tupleManager = getTupleManager();
		if (tupleManager.setFirstTuple(-1, -1))
			do
				if (Arrays.binarySearch(sortedIndexTuples, tupleManager.getCurrentTuple(), Toolkit.lexicographicComparator) < 0)
					list.add(tupleManager.getCurrentTuple().clone());
			while (tupleManager.setNextTuple());
		return list.toArray(new int[0][]);
	}

	@Override
	public ExtensionStructure getExtensionStructure() {
		return extensionStructure;
	}

	/**
	 * Returns true iff the structure allows the tuple of indexes. It counts one constraint check.
	 */
	@Override
	public boolean checkIndexes(int[] indexTuple) {
		problem.incrementNbConstraintChecks();
		return extensionStructure.checkIndexes(indexTuple);
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = involvedVariables[i].getDomain().toIndex(realValues[i]);
			if (indexes[i] < 0)
				return false;
		}
		return extensionStructure.checkIndexes(indexes);
	}
}
