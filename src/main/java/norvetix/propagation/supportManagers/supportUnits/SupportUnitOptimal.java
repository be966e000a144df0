package norvetix.propagation.supportManagers.supportUnits;

import norvetix.constraints.Constraint;
import norvetix.constraints.TupleManager;
import norvetix.problem.Variable;
import norvetix.propagation.supportManagers.SupportManager;
import norvetix.propagation.supportManagers.SupportManagerOptimal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Optimal supports: the last support found for each value is kept, and a new one is sought onward from it, in the
 * lexicographic order of the tuples of the current domains; every tuple before the last support is then known not to
 * be a support. Each change of a support is recorded with its depth, so that the supports can be restored after a
 * backtrack: when the manager stacks the supports, the former support is put back, otherwise the value forgets its
 * support and the next search starts from the first tuple.
 *
 * On a binary constraint, the support found for a value is also kept by the unit of the other position (the brother)
 * for that support, and a path support of (x,a) is a support (y,b) such that every third variable z constrained with
 * both x and y has a value compatible with both a and b (max restricted path consistency).
 */
public class SupportUnitOptimal extends SupportUnit {

	/** lastSupports[index] is the last support found for the value, a tuple of the scope, or null. */
	private int[][] lastSupports;

	/** depths[index] is the depth at which the last support of the value was set. */
	private int[] depths;

	/** The former supports of the values, with their depths, the most recent change last (when stacked). */
	private int[] stackedIndexes, stackedDepths;

	private int[][] stackedSupports;

	private int stackSize;

	/** On a binary constraint, lastSupportsFromBrother[index] is the index found by the brother unit, or -1. */
	private int[] lastSupportsFromBrother;

	/** On a binary constraint, the third variables constrained with both variables (built when first needed). */
	private Variable[] thirdVariables;

	/** For each third variable, the binary constraints between it and this unit's variable, and the other one. */
	private Constraint[][] constraintsWithVariable, constraintsWithOther;

	/** A pair of indexes checked against a binary constraint. */
	private final int[] pair = new int[2];

	public SupportUnitOptimal(SupportManager supportManager, Constraint constraint, Variable variable) {
		super(supportManager, constraint, variable);
	}

	@Override
	public void initialize() {
		lastSupports = new int[domain.getMaximumSize()][];
		depths = new int[domain.getMaximumSize()];
		stackedIndexes = new int[8];
		stackedDepths = new int[8];
		stackedSupports = new int[8][];
		stackSize = 0;
		if (constraint.getArity() == 2) {
			lastSupportsFromBrother = new int[domain.getMaximumSize()];
			Arrays.fill(lastSupportsFromBrother, -1);
		}
	}

	private int getCurrentDepth() {
		return supportManager.getPropagationTechnique().getSolver().getCurrentDepth();
	}

	/**
	 * Returns the deepest depth at which a support of the unit was set and not yet restored.
	 */
	public int getGlobalDepth() {
		int depth = 0;
		for (int d : depths)
			depth = Math.max(depth, d);
		return depth;
	}

	/**
	 * Returns true iff the tuple is lexicographically before the last support of the value it holds at the position
	 * of the unit.
	 */
	public boolean isBeforeLastSupport(int[] tuple) {
		int[] support = lastSupports[tuple[position]];
		return support != null && Arrays.compare(tuple, support) < 0;
	}

	@Override
	public int getLastSupportFromBrotherOf(int valueIndex) {
		return lastSupportsFromBrother == null ? -1 : lastSupportsFromBrother[valueIndex];
	}

	private void setLastSupport(int valueIndex, int[] support) {
		int depth = getCurrentDepth();
		if (supportManager.mustStackSupports() && depths[valueIndex] < depth) {
			if (stackSize == stackedIndexes.length) {
				stackedIndexes = Arrays.copyOf(stackedIndexes, stackSize * 2);
				stackedDepths = Arrays.copyOf(stackedDepths, stackSize * 2);
				stackedSupports = Arrays.copyOf(stackedSupports, stackSize * 2);
			}
			stackedIndexes[stackSize] = valueIndex;
			stackedDepths[stackSize] = depths[valueIndex];
			stackedSupports[stackSize++] = lastSupports[valueIndex];
		}
		lastSupports[valueIndex] = support;
		depths[valueIndex] = depth;
		((SupportManagerOptimal) supportManager).setLastDepth(constraint.getId(), depth);
		if (lastSupportsFromBrother != null)
			((SupportUnitOptimal) supportManager.getSupportUnitsOf(constraint)[1 - position]).lastSupportsFromBrother[support[1 - position]] = valueIndex;
	}

	@Override
	public void restore(int depthLimit) {
		if (supportManager.mustStackSupports()) {
			// the most recent change of a value is the one of its current depth
			while (stackSize > 0 && depths[stackedIndexes[stackSize - 1]] > depthLimit) {
				int valueIndex = stackedIndexes[--stackSize];
				lastSupports[valueIndex] = stackedSupports[stackSize];
				depths[valueIndex] = stackedDepths[stackSize];
				stackedSupports[stackSize] = null;
			}
		} else
			for (int i = 0; i < depths.length; i++)
				if (depths[i] > depthLimit) {
					lastSupports[i] = null;
					depths[i] = 0;
				}
	}

	@Override
	public boolean getArcSupportOf(int valueIndex) {
		return seekSupportOf(valueIndex, false);
	}

	@Override
	public boolean getPathSupportOf(int valueIndex) {
		return seekSupportOf(valueIndex, constraint.getArity() == 2);
	}

	/**
	 * Returns true iff the value has a support (a path support when asked) in the current domains: the last support,
	 * the one found by the brother, or a new one sought onward from the last support.
	 */
	private boolean seekSupportOf(int valueIndex, boolean path) {
		TupleManager tupleManager = constraint.getTupleManager();
		int[] last = lastSupports[valueIndex];
		if (last != null && tupleManager.isValidTuple(last) && (!path || hasWitnesses(last, true)))
			return true;
		int brother = getLastSupportFromBrotherOf(valueIndex);
		if (brother != -1 && constraint.getInvolvedVariable(1 - position).getDomain().hasIndex(brother)) {
			pair[position] = valueIndex;
			pair[1 - position] = brother;
			if (!path || hasWitnesses(pair, true))
				return true;
		}
		boolean found = last == null ? tupleManager.setFirstTuple(position, valueIndex) : tupleManager.setFirstTupleFrom(position, last);
		// a last support still valid has lost its path support
		if (found && last != null && Arrays.equals(last, tupleManager.getCurrentTuple()))
			found = tupleManager.setNextTuple();
		for (; found; found = tupleManager.setNextTuple()) {
			int[] tuple = tupleManager.getCurrentTuple();
			if (constraint.isCandidateAttentive() && tupleManager.isKnownToBeForbidden())
				continue;
			if (constraint.checkIndexes(tuple) && (!path || hasWitnesses(tuple, true))) {
				setLastSupport(valueIndex, tuple.clone());
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true iff the tuple of indexes satisfies the constraint; only a counted check is a constraint check.
	 */
	private static boolean isAllowed(Constraint constraint, int[] tuple, boolean counted) {
		if (counted)
			return constraint.checkIndexes(tuple);
		int[] values = new int[tuple.length];
		for (int i = 0; i < values.length; i++)
			values[i] = constraint.getInvolvedVariable(i).getDomain().toValue(tuple[i]);
		return constraint.checkRealValues(values);
	}

	/**
	 * Builds the third variables constrained, by binary constraints, with both variables of the binary constraint.
	 */
	private void buildThirdVariables() {
		Variable other = constraint.getInvolvedVariable(1 - position);
		Map<Variable, List<Constraint>> withVariable = new LinkedHashMap<Variable, List<Constraint>>(), withOther = new LinkedHashMap<Variable, List<Constraint>>();
		for (Constraint c : variable.getInvolvingConstraints())
			if (c.getArity() == 2 && !c.isBinding(other))
				withVariable.computeIfAbsent(c.getFirstVariableDifferentFrom(variable), z -> new ArrayList<Constraint>()).add(c);
		for (Constraint c : other.getInvolvingConstraints())
			if (c.getArity() == 2 && !c.isBinding(variable) && withVariable.containsKey(c.getFirstVariableDifferentFrom(other)))
				withOther.computeIfAbsent(c.getFirstVariableDifferentFrom(other), z -> new ArrayList<Constraint>()).add(c);
		thirdVariables = withOther.keySet().toArray(new Variable[0]);
		constraintsWithVariable = new Constraint[thirdVariables.length][];
		constraintsWithOther = new Constraint[thirdVariables.length][];
		for (int i = 0; i < thirdVariables.length; i++) {
			constraintsWithVariable[i] = withVariable.get(thirdVariables[i]).toArray(new Constraint[0]);
			constraintsWithOther[i] = withOther.get(thirdVariables[i]).toArray(new Constraint[0]);
		}
	}

	/**
	 * Returns true iff, for the pair of indexes of the binary constraint, every third variable has a value
	 * compatible with both.
	 */
	private boolean hasWitnesses(int[] tuple, boolean counted) {
		if (thirdVariables == null)
			buildThirdVariables();
		Variable other = constraint.getInvolvedVariable(1 - position);
		int[] t = new int[2];
		for (int i = 0; i < thirdVariables.length; i++) {
			boolean witness = false;
			for (int d = thirdVariables[i].getDomain().getFirstValidIndex(); d != -1 && !witness; d = thirdVariables[i].getDomain().getNextValidIndexAfter(d)) {
				witness = true;
				for (Constraint c : constraintsWithVariable[i]) {
					t[c.getPositionOf(variable)] = tuple[position];
					t[c.getPositionOf(thirdVariables[i])] = d;
					witness = witness && isAllowed(c, t, counted);
				}
				for (Constraint c : constraintsWithOther[i]) {
					t[c.getPositionOf(other)] = tuple[1 - position];
					t[c.getPositionOf(thirdVariables[i])] = d;
					witness = witness && isAllowed(c, t, counted);
				}
			}
			if (!witness)
				return false;
		}
		return true;
	}

	/**
	 * Returns true iff, for each present value, its last support is a support (when still valid, on arc supports)
	 * and no tuple of the current domains before it is a support.
	 */
	@Override
	public boolean control() {
		boolean path = supportManager.getPropagationTechnique().getPathExtension() && constraint.getArity() == 2;
		TupleManager tupleManager = constraint.getTupleManager();
		for (int a = domain.getFirstValidIndex(); a != -1; a = domain.getNextValidIndexAfter(a)) {
			int[] last = lastSupports[a];
			if (last == null)
				continue;
			if (!path && tupleManager.isValidTuple(last) && !isAllowed(constraint, last, false)) {
				display();
				return false;
			}
			for (boolean found = tupleManager.setFirstTuple(position, a); found && Arrays.compare(tupleManager.getCurrentTuple(), last) < 0; found = tupleManager.setNextTuple()) {
				int[] tuple = tupleManager.getCurrentTuple();
				if (isAllowed(constraint, tuple, false) && (!path || hasWitnesses(tuple, false))) {
					display();
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void display() {
		StringBuilder sb = new StringBuilder("Support unit of " + constraint + " " + variable + ":");
		for (int a = 0; a < lastSupports.length; a++)
			if (lastSupports[a] != null)
				sb.append(' ').append(a).append("->").append(Arrays.toString(lastSupports[a])).append('@').append(depths[a]);
		System.out.println(sb);
	}
}
