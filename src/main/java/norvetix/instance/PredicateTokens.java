package norvetix.instance;

/**
 * Builds predicate expressions in functional notation, such as <code>eq(add(X0,X1),15)</code>. Each argument is
 * written with its string form: a variable by its name, a number by its decimal digits.
 */
public class PredicateTokens {

	/**
	 * The relational operators that relate a sum to its limit.
	 */
	public enum RelationalOperator {
		LT, LE, GE, GT, EQ, NE
	}

	private static String build(String operator, Object... arguments) {
		StringBuilder sb = new StringBuilder(operator).append('(');
		for (int i = 0; i < arguments.length; i++)
			sb.append(i > 0 ? "," : "").append(arguments[i]);
		return sb.append(')').toString();
	}

	public static String abs(Object a) {
		return build("abs", a);
	}

	public static String add(Object a, Object b) {
		return build("add", a, b);
	}

	public static String sub(Object a, Object b) {
		return build("sub", a, b);
	}

	public static String mul(Object a, Object b) {
		return build("mul", a, b);
	}

	public static String div(Object a, Object b) {
		return build("div", a, b);
	}

	public static String mod(Object a, Object b) {
		return build("mod", a, b);
	}

	/**
	 * Equality of all the arguments (two or more).
	 */
	public static String eq(Object... arguments) {
		return build("eq", arguments);
	}

	public static String ne(Object a, Object b) {
		return build("ne", a, b);
	}

	public static String le(Object a, Object b) {
		return build("le", a, b);
	}

	public static String ge(Object a, Object b) {
		return build("ge", a, b);
	}

	public static String gt(Object a, Object b) {
		return build("gt", a, b);
	}

	public static String not(Object a) {
		return build("not", a);
	}

	public static String and(Object a, Object b) {
		return build("and", a, b);
	}

	public static String or(Object a, Object b) {
		return build("or", a, b);
	}
}
