package norvetix.constraints.global;

/**
 * Marks the constraints that filter by themselves: they get no support units, and by default filter through
 * tryRemovalsFrom when a variable of their scope has one value left.
 */
public interface GlobalConstraint {
}
