/*
 * Reads a multi-knapsack instance from a text file and states it as a 0/1 satisfaction problem.
 * setParametersOfInstance parses the file into the coefficient arrays, and addVariables creates
 * one 0/1 variable per item. addConstraints turns each capacity row into a
 * weighted-sum-at-most-constant predicate over all variables. It then requires the objective sum
 * to equal the optimum read from the file. Parsing must finish first, because the other two
 * methods read nbVariables, nbConstraints and the arrays.
 */
package problems.multiknapsack;

import norvetix.constraints.Constraint;
import norvetix.constraints.intension.IntensionConstraint;
import norvetix.instance.PredicateTokens;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class Problem0 extends Problem {

	// instance data
	private int nbVariables, nbConstraints, optimum;
	
	private int[] objectiveCoefficients;
	private int[][] constraintsCoefficients;
	private int[] constraintsConstants;
	
	// file reading
	private BufferedReader in;
	
	protected Variable[] priorityVariables = new Variable[0];
	
	public String getName() {
		return "Multi Knapsack";
	}

	public String getDescription() {
		return "This is a Multi Knapsack instance.";
	}

	public String getInstanceName() {
		return ((Parameters)parameters).instanceFileName;
	}
	
	class Parameters implements IParameters {

		String instanceFileName = ArgumentsManager.getParameter("Name", "File Name of the instance : ");
	}
	
	@Override
	protected void setParametersOfInstance(int numInstance) {
		this.parameters = new Parameters();
		
		try {
			// Expected layout: a line "nbVariables nbConstraints optimum", a line of nbVariables
			// objective coefficients, nbConstraints lines of nbVariables coefficients each, then
			// one line of nbConstraints capacities.
			this.in = new BufferedReader(new FileReader(((Parameters)parameters).instanceFileName));
			
			StringTokenizer st;
			String line = in.readLine();
			st = new StringTokenizer(line);
			this.nbVariables = Integer.parseInt(st.nextToken());
			this.nbConstraints = Integer.parseInt(st.nextToken());
			this.optimum = Integer.parseInt(st.nextToken());
			System.out.println("nb Variables = " + nbVariables + " nb Constraints = " + nbConstraints + " optimum = " + optimum);
			
			line = in.readLine();
			objectiveCoefficients = new int[nbVariables];
			st = new StringTokenizer(line);
			for(int i=0;i<objectiveCoefficients.length;i++)
				objectiveCoefficients[i] = Integer.parseInt(st.nextToken());
			
			constraintsCoefficients = new int[nbConstraints][nbVariables];
			for(int i = 0; i<constraintsCoefficients.length;i++) {
				line = in.readLine();
				st = new StringTokenizer(line);
				for(int j=0;j<constraintsCoefficients[i].length;j++)
					constraintsCoefficients[i][j] = Integer.parseInt(st.nextToken());
			}
			constraintsConstants = new int[nbConstraints];
			line = in.readLine();
			st = new StringTokenizer(line);
			for(int i=0;i<constraintsConstants.length;i++)
				constraintsConstants[i] = Integer.parseInt(st.nextToken());
			in.close();
			sb = new StringBuffer(this.nbVariables*5);
		} catch(IOException e) {
			System.out.println("Error with File " + ((Parameters)parameters).instanceFileName + e);
			System.exit(1);
		}
	}

	protected void addVariables() {
		for(int i = 0; i<nbVariables;i++)
			addVariable(new Variable(this,0,1));
	}

	private StringBuffer sb;
	
	/**
	 * Recursively builds the weighted sum from idVariable to the last variable, right-nested and
	 * leaving out a coefficient of 1. Coefficients [2,1,3] give add(mul(2,x0), add(x1,
	 * mul(3,x2))). Recursion depth equals nbVariables, and at least one variable is needed.
	 */
	private String getExpr(int[] coeffs, int idVariable) {
		
		int coeff = coeffs[idVariable];
		String current;
		if(coeff != 1)
			current = PredicateTokens.mul(coeff, getVariable(idVariable).getName());
		else current = getVariable(idVariable).getName();
		
		if(idVariable == nbVariables - 1) return current;
		else return PredicateTokens.add(current, getExpr(coeffs, idVariable+1));
	}
	
	protected void addConstraints() {
		
		Constraint constraint;
		
		for(int i=0;i<nbConstraints;i++) {
			// toutes les variables sont présentes --> c'est une somme sur tous les coeffs
			String term = getExpr(constraintsCoefficients[i], 0);
			String predicate = PredicateTokens.le(term, constraintsConstants[i]);
			// Every row has a coefficient for every variable, so each constraint scopes a copy of
			// the full variable array.
			Variable[] involvedVariables = variables.clone();
			constraint = new IntensionConstraint(this, involvedVariables, predicate);
			addConstraint(constraint);
		}
		
		// contrainte finale
		Variable[] involvedVariables = variables.clone();
		String term = getExpr(objectiveCoefficients, 0);
		// Fixing the objective sum to the optimum from the file turns the optimisation instance
		// into a satisfaction one.
		String predicate = PredicateTokens.eq(term, optimum);
		constraint = new IntensionConstraint(this, involvedVariables, predicate);
		addConstraint(constraint);
	}

}
