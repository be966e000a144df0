/*
 * Decides whether and how to revise one variable's domain against one constraint, using the
 * constraint's conflict counts when it has them. With counts, a value is searched for a support
 * only when its count of conflicts reaches the number of combinations left for the other
 * variables. Without counts, every present value is searched, and values left without a support
 * are removed.
 */
package norvetix.propagation.revisionManagers.revisionUnits;

import norvetix.constraints.Constraint;
import norvetix.problem.Variable;
import norvetix.propagation.revisionManagers.RevisionManager;
import norvetix.tools.elements.Elements;

/**
 * This revision unit design uses the nbConflicts based heuristic only to prune the number of needed revisions<br> 
 *
 */
public  class RevisionUnit1 extends RevisionUnit {


		public RevisionUnit1(RevisionManager revisionManager, Constraint constraint, Variable variable) {
			super(revisionManager, constraint, variable);
		}

		public boolean mustBeRevised() {
			
			if(constraint.getConflictsStructure() == null) return true;
			
			// Revision is needed only if the largest count reaches the size of the other current
			// domains, because a value with fewer conflicts than combinations cannot have all of
			// them in conflict.
			if(constraint.getConflictsStructure().getNbMaxConflictsFor(variablePosition) >= constraint.getDomainManager().getDCurrentDomainSizeExcluding(variablePosition)) return true;
			
			return false;
		}

		
		
		
		public void revise() {
			Elements elements = domain.getElements();
			
			// 1. normal revise()
			if(constraint.getConflictsStructure() == null) {
				for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
					if (!supportManager.seekNextSupport(constraint.getId(), variablePosition, index)) {
						domain.removeElementAt(index, constraint);
					}
				}
				return;
			}
			
			
			
			// 2. revise() taking into account the nbConflicts in the constraint
			double size = constraint.getDomainManager().getDCurrentDomainSizeExcluding(variablePosition);
			
			
			
			for (int index = elements.getFirstPresent(); index != -1; index = elements.getNextPresent(index)) {
				// Example: with 5 combinations left, a value with 3 conflicts is skipped and one
				// with 5 is searched.
				if(size > constraint.getConflictsStructure().getNbConflictsFor(variablePosition, index)) continue;
				if (!supportManager.seekNextSupport(constraint.getId(), variablePosition, index)) {
						domain.removeElementAt(index, constraint);
				}
			}
		
			
		}
		
		

}
