package norvetix.tools.elements;

/**
 * Elements used as a stack of removals by level, initially holding every index.
 */
public class StackElements extends Elements {

	public StackElements(int capacity) {
		super(capacity);
	}
}
