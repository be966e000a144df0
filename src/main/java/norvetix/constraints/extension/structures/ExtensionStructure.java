package norvetix.constraints.extension.structures;

import norvetix.constraints.Constraint;
import norvetix.exceptions.MissingImplementationException;
import norvetix.exceptions.UnreachableCodeException;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.tools.norvetixParameters.ConfigurationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This abstract class must be derived by any class implementing 
 * a particular structure for handling relation-based constraints.
 */
public abstract class ExtensionStructure {


   //***********************************************************************************
   //***** Global
   //***********************************************************************************    
	
	protected static int nbTuplesRemoved;
	
	/**
	 * Returns the number of tuples removed so far.
	 * @return the number of tuples removed so far
	 */
	public static int getNbTuplesRemoved() {
		return nbTuplesRemoved;
	}
	
	/**
	 * Resets to zero the number of tuples removed so far.
	 */
	public static void resetNbTuplesRemoved() {
		// The counter is static, so this resets the count for every structure at once.
		nbTuplesRemoved = 0;
	}

	
   //***********************************************************************************
   //***** Local
   //***********************************************************************************    

	/**
	 * The constraint(s) to which the extension data structure is associated. Normally, 
	 * a data structure is associated to one constraint. But, in presence of symmetric 
	 * relations, it can be associated to several constraints (one for each instance 
	 * of the relation).
	 */
	protected List<Constraint> list;
	
	/**
	 * Returns the (super) constraint associated to the data structure. It is the one created allowing its creation.
	 * @return the (super) constraint associated to the data structure.
	 */
	public Constraint getFirstAssociatedConstraint() {
		// The constructor always adds the creating constraint, so the list is not empty after
		// construction. Index 0 holds that constraint unless removeAssociatedConstraint has
		// removed it.
		return list.get(0);
	}

	/**
	 * Add the constraint in parameter among the list of constraints associated to the data structure. 
	 * It must be the (super) constraint having to be created; the following ones must use addAnotherAssociatedConstraint.
	 */
	private void addAFirstAssociatedConstraint(Constraint constraint) {
		// Counted as a new extension structure; later additions are counted as shared instead.
		assert list.size() == 0;
		list.add(constraint);
		constraint.getProblem().incrementNbExtensionStructures();  //updating nb
	}

	/**
	 * Add the constraint in parameter among the list of constraints associated to the data structure. 
	 * It is mainly due to symmetry; thus, the relation involved is shared from another (super) constraint.
	 */
	public void addAnotherAssociatedConstraint(Constraint constraint) {
		assert list.size() > 0;
		list.add(constraint);
		constraint.getProblem().incrementNbSharedExtensionStructures();  //updating nb 
	}

	/**
	 * Remove the constraint in parameter among the list of constraints associated to the data structure. 
	 */
	public void removeAssociatedConstraint(Constraint constraint) {
		// At least one other constraint must stay associated, so the list never becomes empty. The
		// shared count drops to match the increment made in addAnotherAssociatedConstraint.
		assert list.size() > 1;
		list.remove(constraint);
		constraint.getProblem().decrementNbSharedExtensionStructures(); //updating nb
	}

	
	/**
	 * Returns true iff more than one constraint is associated to the data structure.
	 * @return true iff more than one constraint is associated to the data structure.
	 */
	public boolean isSharedStructure() {
		if (list.size() > 1) return true;
		return false;
	}

	
	/**
	 * Return true iff the permutation matching can be computed. For that, it is sufficient to have variables with domains which 
	 * have the same type of values. 
	 */
	private boolean canComputeSymmetryMatching(Constraint constraint) {
		Variable[] involvedVariables = constraint.getInvolvedVariables();
		// Assumes at least one involved variable. Only domain type names are compared, not the
		// domains' values.
		String typeName = involvedVariables[0].getDomain().getDomainTypeName();
		for (int i = 1; i < involvedVariables.length; i++)
			if (!typeName.equals(involvedVariables[i].getDomain().getDomainTypeName()))
				return false;
		return true;
	}
	

	/**
	 * Wraps an int array so that a HashSet compares tuples by content rather than by array
	 * identity. equals only checks up to this tuple's length, so all wrapped tuples are expected
	 * to have the same arity.
	 */
	class Wrap {
		int[] tuple;

		Wrap() {};
		Wrap(int[] t) {tuple = t; }
		public int hashCode() {return Arrays.hashCode(tuple);}
		public boolean equals(Object obj) {
			int[] tt = ((Wrap) obj).tuple;
			for (int i = 0; i < tuple.length; i++)
				if (tuple[i] != tt[i]) return false;
			return true;
		}
	}
	
	private boolean canBePermutated(Set<Wrap> set, int[][] tuples, int i, int j) {
		// One probe object is reused for every lookup instead of allocating a Wrap per tuple.
		Wrap wrap = new Wrap();
		for (int[] t : tuples) {
			// Columns i and j are swapped in place and swapped back before the result is tested.
			// This leaves tuples unchanged even on an early false return.
			int tmp = t[i];
			t[i] = t[j];
			t[j] = tmp;
			wrap.tuple = t;
			boolean b = set.contains(wrap);
			tmp = t[i];
			t[i] = t[j];
			t[j] = tmp;
			if (!b) return false;
			
		}
		return true;
	}
	
	/**
	 * Returns the variable symmetry matching. 
	 */
	public int[] computeVariableSymmetryMatching(int[][] tuples, boolean allowedTuples) {
		// null means no symmetry matching. Otherwise, equal numbers in the result mark variables
		// that may be exchanged, and numbering starts at 1.
		if (ConfigurationManager.getInt(0, "problem/symmetry", "mode") == 0) 
			return null;
		Constraint constraint = getFirstAssociatedConstraint();
		if (!canComputeSymmetryMatching(constraint)) {
			// With mixed domain types, each variable gets its own number, e.g. {1, 2, 3} for arity
			// 3, meaning no symmetry.
			int[] t = new int[constraint.getNbInvolvedVariables()];
			for (int i = 0; i < t.length; i++)
				t[i] = i + 1;
			return t;
		}
		if (constraint.getArity() == 1)
			return new int[] {1};
		if (constraint.getArity() == 2) {
			Domain domain0 = constraint.getInvolvedVariable(0).getDomain();
			Domain domain1 = constraint.getInvolvedVariable(1).getDomain();
			// The tuple manager's local tuple is overwritten here. The listed tuples hold values
			// while checkIndexes expects indexes, so each swapped value is converted with the
			// domain of its new position.
			int[] tmp = constraint.getTupleManager().getLocalTuple();
			for (int i = 0; i < tuples.length; i++) {
				tmp[0] = domain0.toIndex(tuples[i][1]);
				tmp[1] = domain1.toIndex(tuples[i][0]);
				// Any swapped tuple whose status differs from the listed status breaks the
				// symmetry and gives {1, 2}; otherwise the result is {1, 1}.
				if (checkIndexes(tmp) != allowedTuples)
					return new int[] {1, 2};
			}
			return new int[] {1, 1};
		}
		// The set wraps the same arrays as tuples, which canBePermutated changes temporarily.
		Set<Wrap> set = new HashSet<Wrap>();
		for (int[] t : tuples)
			set.add(new Wrap(t));
		int[] permutation = new int[constraint.getNbInvolvedVariables()];
		int color = 1;
		// Each variable without a colour starts a new colour, which it shares with every later
		// uncoloured variable it can be swapped with. For arity 3 with tuples closed only under
		// swapping positions 0 and 2, the result is {1, 2, 1}.
		for (int i = 0; i < permutation.length; i++)
			if (permutation[i] == 0) {
				for (int j = i + 1; j < permutation.length; j++)
					if (permutation[j] == 0 && canBePermutated(set, tuples, i, j))
						permutation[j] = color;
				permutation[i] = color++;
			}
		return permutation;
	}
	

   //***********************************************************************************
   //***** Local: Setup
   //***********************************************************************************    
	
	public abstract void setSupports(int[][] tuples, boolean allowedTuples);

	
   //***********************************************************************************
   //***** Local: Constructors
   //***********************************************************************************    
	public ExtensionStructure(Constraint constraint) {
		// Registers the creating constraint as the first associated one and counts one extension
		// structure in its problem.
		list = new LinkedList<Constraint>();
		// a priori, only one associated constraint now (if we have two, another call to addAnotherAssociatedConstraint will be issued)
		addAFirstAssociatedConstraint(constraint);
	}	


   //***********************************************************************************
   //***** Local: Lexicographic order on tuples (allowed tuples)
   //***********************************************************************************    
	
	/**
	 * Returns the first allowed binary support having (a,b) for last two coordinates and being greater than or equal to the tuple in parameter.
	 * @param a
	 * @param b
	 */
	public int getFirstBinarySupport(int a, int b) {
		// This default is for structures without ordered traversal; subclasses that support it
		// must override these methods.
		throw new MissingImplementationException();			
	}
	
	/**
	 * Returns the first tuple (decreasing next position) allowed by the relation and having the last two values (a,b).
	 * @param a
	 * @param b
	 */
	public int[] getFirstSupport(int a, int b) {
		throw new MissingImplementationException();		
	}
	
	/**
	 * Returns the next binary support having (a,b) for last two coordinates and being greater than the tuple in parameter.
	 * @param a
	 * @param b
	 * @param current
	 */
	public int getNextBinarySupport(int a, int b, int current) {
		throw new MissingImplementationException();		
	}
	
	/**
	 * Returns the next tuple (increasing next position with minimal value, or no value at its position) allowed by the relation and having the last two values (a,b).
	 * @param a
	 * @param b
	 * @param tuple
	 */
	public int[] getNextSupport(int a, int b, int[] tuple) {
		throw new MissingImplementationException();		
	}


	/**
	 * Removes the tuple in parameter (specified as a tuple composed of indexes) from relation. It is assumed here that this is possible to remove the tuple.
	 * @param tuple
	 */
	public boolean removeTuple(int[] tuple) {
		// Callers must only use this on subclasses that override it.
		throw new UnreachableCodeException();		
	}


   //***********************************************************************************
   //***** Checking
   //***********************************************************************************    


	/**
	 * Returns true iff the tuple in parameter (specified as a tuple composed of indexes) is allowed by the relation.
	 * @param tuple
	 */
	public abstract boolean checkIndexes(int[] tuple);




	/**
	 * By default this prints nothing.
	 */
	public void displayExhaustively() {
	}


}
