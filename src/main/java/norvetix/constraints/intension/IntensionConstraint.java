package norvetix.constraints.intension;

import norvetix.constraints.Constraint;
import norvetix.problem.Problem;
import norvetix.problem.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A constraint given by a predicate in functional notation, such as <code>eq(add(V0,V1),15)</code>, built with
 * PredicateTokens. The predicate is parsed once: the names of the variables of the scope stand for their values,
 * and integers for themselves. The operators are add, sub, mul, div, mod, abs, neg, eq (two arguments or more),
 * ne, lt, le, gt, ge, and, or and not; a Boolean is 1 for true and 0 for false.
 */
public class IntensionConstraint extends Constraint {

	private static final List<String> OPERATORS = Arrays.asList("add", "sub", "mul", "div", "mod", "abs", "neg", "eq", "ne", "lt", "le", "gt", "ge", "and", "or", "not");

	/** The arity of each operator, in the order of OPERATORS; -1 for two arguments or more. */
	private static final int[] ARITIES = { 2, 2, 2, 2, 2, 1, 1, -1, 2, 2, 2, 2, 2, 2, 2, 1 };

	/**
	 * A node of a parsed predicate: an operator applied to nodes, a variable of the scope or a constant.
	 */
	private static class Node {
		/** The index of the operator in OPERATORS, or -1 for a variable, -2 for a constant. */
		int operator;
		Node[] children;
		/** The position of the variable in the scope, or the constant. */
		long value;

		long evaluate(int[] values) {
			switch (operator) {
			case -2:
				return value;
			case -1:
				return values[(int) value];
			case 7:
				long first = children[0].evaluate(values);
				for (int i = 1; i < children.length; i++)
					if (children[i].evaluate(values) != first)
						return 0;
				return 1;
			}
			long a = children[0].evaluate(values);
			switch (operator) {
			case 5:
				return Math.abs(a);
			case 6:
				return -a;
			case 15:
				return a == 0 ? 1 : 0;
			}
			long b = children[1].evaluate(values);
			switch (operator) {
			case 0:
				return a + b;
			case 1:
				return a - b;
			case 2:
				return a * b;
			case 3:
				return a / b;
			case 4:
				return a % b;
			case 8:
				return a != b ? 1 : 0;
			case 9:
				return a < b ? 1 : 0;
			case 10:
				return a <= b ? 1 : 0;
			case 11:
				return a > b ? 1 : 0;
			case 12:
				return a >= b ? 1 : 0;
			case 13:
				return a != 0 && b != 0 ? 1 : 0;
			default:
				return a != 0 || b != 0 ? 1 : 0;
			}
		}

		/**
		 * Writes the node in functional notation, each variable by the name given for its position.
		 */
		String toString(String[] variableNames) {
			if (operator == -2)
				return Long.toString(value);
			if (operator == -1)
				return variableNames[(int) value];
			StringBuilder sb = new StringBuilder(OPERATORS.get(operator)).append('(');
			for (int i = 0; i < children.length; i++)
				sb.append(i > 0 ? "," : "").append(children[i].toString(variableNames));
			return sb.append(')').toString();
		}
	}

	private final String predicate;

	private final Node root;

	/** The position of each variable name of the scope. */
	private final Map<String, Integer> positions = new HashMap<String, Integer>();

	/** The index of the next character to parse. */
	private int cursor;

	public IntensionConstraint(Problem problem, Variable[] scope, String predicate) {
		super(problem, scope);
		this.predicate = predicate;
		for (int i = scope.length - 1; i >= 0; i--)
			positions.put(scope[i].getName(), i);
		root = parse();
		skipSpaces();
		if (cursor != predicate.length())
			throw error("unexpected text");
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at position " + cursor + " of predicate " + predicate);
	}

	private void skipSpaces() {
		while (cursor < predicate.length() && Character.isWhitespace(predicate.charAt(cursor)))
			cursor++;
	}

	private Node parse() {
		skipSpaces();
		int start = cursor;
		while (cursor < predicate.length() && "(),".indexOf(predicate.charAt(cursor)) == -1 && !Character.isWhitespace(predicate.charAt(cursor)))
			cursor++;
		String token = predicate.substring(start, cursor);
		skipSpaces();
		Node node = new Node();
		if (cursor < predicate.length() && predicate.charAt(cursor) == '(') {
			node.operator = OPERATORS.indexOf(token);
			if (node.operator == -1)
				throw error("unknown operator " + token);
			List<Node> children = new ArrayList<Node>();
			do {
				cursor++;
				children.add(parse());
				skipSpaces();
			} while (cursor < predicate.length() && predicate.charAt(cursor) == ',');
			if (cursor == predicate.length() || predicate.charAt(cursor) != ')')
				throw error("missing )");
			cursor++;
			int arity = ARITIES[node.operator];
			if (arity == -1 ? children.size() < 2 : children.size() != arity)
				throw error("wrong number of arguments of " + token);
			node.children = children.toArray(new Node[0]);
		} else if (positions.containsKey(token)) {
			node.operator = -1;
			node.value = positions.get(token);
		} else {
			node.operator = -2;
			try {
				node.value = Long.parseLong(token);
			} catch (NumberFormatException e) {
				throw error("unknown variable " + token);
			}
		}
		return node;
	}

	@Override
	public boolean checkRealValues(int[] realValues) {
		return root.evaluate(realValues) != 0;
	}

	/**
	 * Returns the predicate of the constraint, written with the given names for the variables of the scope.
	 */
	@Override
	protected String getPredicateExpressionOver(String[] variableNames) {
		return root.toString(variableNames);
	}
}
