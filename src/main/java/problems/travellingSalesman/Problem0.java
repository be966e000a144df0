/*
 * Places nbCitys cities on distinct random cells of a square grid, computes their pairwise
 * straight-line distances, and models a tour as one variable per step whose value is a city.
 * setParametersOfInstance reads the parameters and then generates the map, and
 * computeCurrentEvaluation relies on the cityDistances it fills. The constraints require every
 * pair of step variables to differ, so a full assignment is a permutation of the cities.
 * computeCurrentEvaluation sums the distances between consecutive fixed steps, including the step
 * from last back to first.
 */
package problems.travellingSalesman;

import norvetix.constraints.binary.DifferentFrom;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.util.Arrays;
import java.util.Random;

public class Problem0 extends Problem {

	/**
	 * map holds the city index in each cell or -1 when empty; cityPositions stores each city's
	 * cell as row*mapSize + column.
	 */
	private int[][] map;
	private int[] cityPositions;
	private double[][] cityDistances;

	/**
	 * Splits each cell number into row and column and returns the Euclidean distance: with mapSize
	 * 5, cells 0 at (0,0) and 13 at (2,3) give sqrt(4+9) ≈ 3.61.
	 */
	private double computeDistanceBetween(int cityPosition0, int cityPosition1) {
		Parameters p = (Parameters)parameters;
		int size = p.mapSize;
		int rowDistance = Math.abs(cityPosition0/size - cityPosition1/size);
		int columnDistance = Math.abs(cityPosition0%size - cityPosition1%size);
		return Math.sqrt(rowDistance*rowDistance + columnDistance*columnDistance);
	}

	private void generateMap() {
		Parameters p = (Parameters)parameters;
		map = new int[p.mapSize][p.mapSize];
		for (int i = 0; i < p.mapSize; i++)
			Arrays.fill(map[i], -1);
		cityPositions = new int[p.nbCitys];
		cityDistances = new double[p.nbCitys][p.nbCitys];
		// The same seed always reproduces the same map.
		Random rand = new Random(p.seed);
		for (int i = 0; i < p.nbCitys; i++) {
			int position;
			// Redraws until a free cell is found, so no two cities share a cell; the range of mapSize
			// keeps mapSize*mapSize >= nbCitys.
			do {
				position = rand.nextInt(p.mapSize*p.mapSize);
			} while (map[position/p.mapSize][position%p.mapSize] != -1);
			cityPositions[i] = position;
			map[position/p.mapSize][position%p.mapSize] = i;
		}
		// Fills only pairs with i < j and mirrors each value, so the matrix is symmetric and the
		// diagonal stays 0.
		for (int i = 0; i < p.nbCitys - 1; i++) {
			for (int j = i + 1; j < p.nbCitys; j++) {
				double distance = computeDistanceBetween(cityPositions[i], cityPositions[j]);
				cityDistances[i][j] = distance; 
				cityDistances[j][i] = distance; 
			}
		}
	}

	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters(numInstance);
		generateMap();
	}

	class Parameters implements IParameters {
		int nbCitys = ArgumentsManager.getIntParameter("nbCitys", "Number of citys : ", 4, 25);
		int seed;
		/**
		 * The lower bound ceil(sqrt(nbCitys)) lets the grid hold every city: 10 cities need a size
		 * of at least 4, giving 16 cells.
		 */
		int mapSize = ArgumentsManager.getIntParameter("mapSize", "Size (width and height) of the map : ", (int) Math.ceil(Math.sqrt(nbCitys)), 1000);
		Parameters(int numInstance) {
			seed = ArgumentsManager.getIntParameter("seed", "Seed : ", 0, 1000);
		}
	}

	public String getName() {
		return "Travelling salesman problem";
	}
	
	/**
	 * Prints the grid row by row, ending each row after its last column.
	 */
	private void displayMap() {
		for (int i = 0; i < map.length; i++)
			for (int j = 0; j < map[i].length; j++) {
				System.out.print(map[i][j]+" ");
				if (j == map[i].length-1)
					System.out.println();
			}
	}
	
	/**
	 * Prints each unordered pair of cities once.
	 */
	private void displayAllDistances() {
		for (int i = 0; i < cityDistances.length; i++)
			for (int j = i + 1; j < cityDistances[i].length; j++)
				System.out.println("Distance between "+i+" and "+j+" is "+cityDistances[i][j]);
	}
	
	/**
	 * @return the total cost of the currently defined path
	 */
	public double computeCurrentEvaluation() {
		double sum = 0.0;
		// A pair counts only when both step variables are reduced to a single value; (i+1)%length
		// pairs the last step with the first. With four fixed steps the sum is
		// d(v0,v1)+d(v1,v2)+d(v2,v3)+d(v3,v0).
		for (int i = 0; i < variables.length; i++)
			if ((variables[i].getDomain().getCurrentSize() == 1) && (variables[(i+1)%variables.length].getDomain().getCurrentSize() == 1))
				sum += cityDistances[variables[i].getDomain().getUniqueValue()][variables[(i+1)%variables.length].getDomain().getUniqueValue()];
		return sum;
	}

	protected void addVariables() {
		Parameters p = (Parameters)parameters;
		for (int i = 0; i < p.nbCitys; i++)
			addVariable(new Variable(this, 0, p.nbCitys-1)); // variable i holds the city visited at step i
	}

	protected void addConstraints() {
		Parameters p = (Parameters)parameters;
		// One DifferentFrom per unordered pair of steps, giving n(n-1)/2 constraints: 6 for 4
		// cities.
		for (int i = 0; i < p.nbCitys - 1; i++)
			for (int j = i + 1; j < p.nbCitys; j++) {
				addConstraint(new DifferentFrom(this, new Variable[] {variables[i], variables[j]}));
			}
	}
}
