/*
 * Reads a plain-text instance file and builds integer variables linked by difference constraints.
 * addVariables opens the file and skips blank lines and lines starting with '#'. It takes the
 * first effective line as the instance name, then reads one variable per line, a name followed by
 * its integer values, until a line begins with a name already declared. That line stays in the
 * field line and the reader stays open in in, so addConstraints must run after addVariables. It
 * turns each remaining line into one constraint and closes the reader.
 */
package problems.simon;

import norvetix.constraints.binaryWithInteger.DifferenceEqualTo;
import norvetix.constraints.binaryWithInteger.DifferenceGreaterThan;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Problem0 extends Problem {

	public String getName() {
		return ((Parameters)parameters).instanceFileName;
	}

	public String getDescription() {
		return "This is an instance called "+((Parameters)parameters).instanceFileName+" from the Soft CSp archibve";
	}

	class Parameters implements IParameters {
		/**
		 * The file name is requested from the argument manager each time setParametersOfInstance
		 * builds a new Parameters.
		 */
		String instanceFileName = ArgumentsManager.getParameter("Name ","Name of the XML file : ");
	}

	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
	}

	
	private BufferedReader open(String fileName) throws IOException {
		return new BufferedReader(new FileReader(new File(fileName)));
	}
	
	/**
	 * Returns true for a blank line or one starting with '#'; a null line yields false.
	 */
	private boolean mustDiscardLine(String line) {
		if (line != null && (line.trim().length() == 0 || line.startsWith("#")))
			return true;
		return false;
	}

	
	/**
	 * Returns the next line that is neither blank nor starts with '#', or null at end of input; a
	 * '#' after leading spaces does not mark a comment here.
	 */
	private String nextEffectiveLine(BufferedReader in) throws IOException {
		String line = in.readLine();
		while (line != null) {
			if (line.trim().length() != 0 && !line.startsWith("#"))
				return line;
			line = in.readLine();
		}
		return null;
	}

	
	/**
	 * Maps each variable name read from the file to its Variable, so constraint lines can name
	 * their variables.
	 */
	private Map<String,Variable> variablesMap = new HashMap<String, Variable>();

	/**
	 * These two fields carry state from addVariables to addConstraints: the still-open reader and
	 * the first constraint line, already read.
	 */
	private BufferedReader in;
	private String line;
	
	protected void addVariables() {
		
		try {
			in = open(((Parameters)parameters).instanceFileName);
			line = nextEffectiveLine(in);		
			System.out.println(" name : "+line);
			line = nextEffectiveLine(in);	
			while (line != null) {
				StringTokenizer st = new StringTokenizer(line);
				String token = st.nextToken();
				assert !Toolkit.isInteger(token);
				// A repeated name marks the first constraint line, and the loop stops without
				// consuming it; for example "X 1 2 3" declares X with values 1, 2, 3, and a later
				// "X Y D > 2" ends the declarations.
				if (variablesMap.containsKey(token))
					break;
				int[] values = new int[st.countTokens()];
				for (int i = 0; i < values.length; i++) {
					values[i] = Integer.parseInt(st.nextToken());
				}
				Variable variable = new Variable(this, values);
				addVariable(variable);
				variablesMap.put(token, variable);
				line = nextEffectiveLine(in);
			}
		} catch (IOException e) {
			// A read failure is reported as an IllegalArgumentException naming the file.
			throw new IllegalArgumentException("cannot read " + ((Parameters)parameters).instanceFileName + ": " + e.getMessage());
		}
	}

	protected void addConstraints() {

		while (line != null) {
			StringTokenizer st = new StringTokenizer(line);
			// Two variables already read, D or E, the operator (> or =), then k; further tokens are ignored.
			Variable[] scope = { variablesMap.get(st.nextToken()), variablesMap.get(st.nextToken()) };
			String type = st.nextToken();
			// The operator token is skipped; only the D or E token decides the constraint kind.
			st.nextToken();
			int k = Integer.parseInt(st.nextToken());
			// Any type token other than "D" builds a DifferenceEqualTo.
			addConstraint(type.equals("D") ? new DifferenceGreaterThan(this, scope, k) : new DifferenceEqualTo(this, scope, k));
			try {
				line = nextEffectiveLine(in);
			} catch (IOException e) {
				e.printStackTrace();
				// A read error ends the loop, and the reader is still closed below.
				line = null;
			}
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
