package norvetix.propagation.revisionManagers;

import norvetix.constraints.Constraint;
import norvetix.constraints.extension.ExtensionConstraint;
import norvetix.exceptions.IncompatiblePropertiesException;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.problem.domains.Domain;
import norvetix.tools.norvetixParameters.ConfigurationManager;
import norvetix.tools.elements.Elements;
import norvetix.xml.OutputManager;

/**
 * This revision manager exploits residues (indexes of words holding a support) for binary constraints
 * represented by bit vectors, provided enough memory is available. Other constraints are revised as in
 * RevisionManager1. Residues are only created for variables whose domain size exceeds the limit given
 * by the "variant" parameter.<br>
 *
 */
public class RevisionManager6 extends RevisionManager1 {
	
	

	
/**
 * Domain-size threshold above which residues are kept. When variant is 0 it is Integer.MAX_VALUE,
 * so no domain can exceed it and no residues are ever created.
 */
public static int RESIDUE_LIMIT;

	// We stop creating residues whenever we would reach 550M of memory usage 
	// (this is a bound that can be improved!)
	private static final int MEMORY_LIMIT = 550 * 1000000; 
	
	
	static { // parameters
		int variant = ConfigurationManager.getInt(0, "preprocessing/propagationTechnique/revisionManager", "variant");
		RESIDUE_LIMIT = (variant == 0) ? Integer.MAX_VALUE : variant;
	}
	
	
	/** The residues. Two spots for each binary constraint; 0 spot is for variable 0 of constraint, 1 spot is for variable 1 of constraint */
	private short[][][] residues;
	
	
	@Override
	public void buildStructures() {
		int elems = ConfigurationManager.getInt(propagationTechnique.getSolver().getProblem().getLevelInResolution(), "problem/elements", "type");
		if(elems != 0) throw new  IncompatiblePropertiesException();
		
		// skipping the creation of residues if it's not possible to do so
		if(ExtensionConstraint.getNbResidues() == 0) return;
		// Each residue is a short, so the residue count is doubled before it is added to current
		// usage. For example, 100M residues count as 200M, which with more than 350M already used
		// goes past the 550M bound.
		if((ExtensionConstraint.getNbResidues() * 2) + Toolkit.getUsedMemory() > MEMORY_LIMIT) {
			OutputManager.printInfo("Not creating residues for RM6");
			return;
		}
		
		Constraint[] constraints = propagationTechnique.getSolver().getConstraints();
		// One row per constraint, indexed by constraint id, so ids must lie below
		// constraints.length.
		residues = new short[constraints.length][2][];
		int cpt = 0;
		
		for(Constraint constraint : constraints) {
			// Only Bits structures get residues, and they are read as binary: positions 0 and 1
			// are both accessed.
			if(constraint.getExtensionStructure() instanceof norvetix.constraints.extension.structures.Bits) {
				int max0 = constraint.getInvolvedVariable(0).getDomain().getMaximumSize();
				int max1 = constraint.getInvolvedVariable(1).getDomain().getMaximumSize();
				if(max0 > RESIDUE_LIMIT || max1 > RESIDUE_LIMIT) {
					cpt++;
					// Spot p holds one word index per value of variable p. The word count of each
					// support vector depends on the other variable's domain, so spot p is created
					// when the other domain exceeds the limit.
					if(max0 > RESIDUE_LIMIT) residues[constraint.getId()][1] = new short[max1]; // Remember to reverse here
					if(max1 > RESIDUE_LIMIT) residues[constraint.getId()][0] = new short[max0]; // Remember to reverse here
				}
			}
		}
		// With no qualifying constraint the array is dropped, so revise skips the residue lookup
		// entirely.
		if(cpt == 0) residues = null;
	}
	
	
	
	
	
	@Override
	public void revise(Constraint constraint, Variable variable) {
		// Non-Bits constraints fall back to the inherited revision.
		if(constraint.getExtensionStructure() instanceof norvetix.constraints.extension.structures.Bits == false) {
			super.revise(constraint, variable);
			return;
		}
		
		Problem problem = this.propagationTechnique.getSolver().getProblem();
		int variablePosition = constraint.getPositionOf(variable);
		int brotherPosition = ((variablePosition == 0) ? 1 : 0);

		Domain domain = variable.getDomain();
		Elements elements = domain.getElements();

		Elements brotherElements = constraint.getInvolvedVariable(brotherPosition).getDomain().getElements();
		norvetix.constraints.extension.structures.Bits bits = ((norvetix.constraints.extension.structures.Bits) constraint.getExtensionStructure());

		long[] binaryRepresentationOfBrotherVariableDomain = brotherElements.getBinaryRepresentation();
		long[][] binaryRepresentationOfSupports = bits.getBinaryRepresentationOfSupportsOf(variablePosition);

		if(residues != null) {
			short[] indexLevelResidues = residues[constraint.getId()][variablePosition];
			if(indexLevelResidues != null) {
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
	
					long[] binaryRepresentationOfIndexSupports = binaryRepresentationOfSupports[index];
					// A new residue is 0 by Java default, so the first check looks at word 0.
					int residueValue = indexLevelResidues[index];
					// If the remembered word still shares a bit with the brother's current domain,
					// the value keeps a support and no constraint check is counted.
					if ((binaryRepresentationOfIndexSupports[residueValue] & binaryRepresentationOfBrotherVariableDomain[residueValue]) != 0) continue;
					
					int i;
					// The scan restarts at word 0 and counts one constraint check per word tested.
					for(i=0; i<binaryRepresentationOfIndexSupports.length; i++) { // "seekNextSupport" manually built
						problem.incrementNbConstraintChecks();
						if ((binaryRepresentationOfIndexSupports[i] & binaryRepresentationOfBrotherVariableDomain[i]) != 0) break;
					}
					if(i == binaryRepresentationOfIndexSupports.length) {
						domain.removeElementAt(index, constraint);
					} else {
						// We remember the word of the support
						indexLevelResidues[index] = (short) i;
					}
				}
				// Return, so the plain loop below does not revise the same values again.
				return;
			}
		}
		
		// Used when this constraint or this position has no residues.
		for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
			
			long[] binaryRepresentationOfIndexSupports = binaryRepresentationOfSupports[index];
			int i;
			for(i=0; i<binaryRepresentationOfIndexSupports.length; i++) { // "seekNextSupport" manually built
				problem.incrementNbConstraintChecks();
				if ((binaryRepresentationOfIndexSupports[i] & binaryRepresentationOfBrotherVariableDomain[i]) != 0) break;
			}
			if(i == binaryRepresentationOfIndexSupports.length) {
				domain.removeElementAt(index, constraint);
			}
		}
		
	}
	


}
