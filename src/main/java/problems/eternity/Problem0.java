/*
 * Models the edge-matching puzzle as a constraint problem on an order×order grid indexed from 1.
 * setParametersOfInstance picks the instance file. addVariables then loads it, splits the pieces
 * into corner, border and middle groups by how many edges carry BORDER_COLOR, and gives each cell
 * a piece variable and a rotation variable. addConstraints must run afterwards because it reads
 * those variable grids. The inner constraint classes check tuples of piece number and rotation
 * through getColor: outer cells face border colour outwards, neighbours share the colour of their
 * common edge, and each group takes distinct pieces.
 */
package problems.eternity;

import norvetix.constraints.Constraint;
import norvetix.constraints.global.AllDifferent;
import norvetix.instance.Toolkit;
import norvetix.problem.Problem;
import norvetix.problem.Variable;
import norvetix.tools.IParameters;
import norvetix.tools.norvetixParameters.ArgumentsManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The Eternity puzzle modelled as a constraint problem.
 */
public class Problem0 extends Problem {

	// ************************************************************************
	// ***** GENERAL
	// ************************************************************************
	
	public static final int BORDER_COLOR = 0;
	
	/**
	 * These are the edge indices into a piece's four colours. CornerConstraint also uses them to
	 * name a corner: TOP is top-left, RIGHT top-right, BOTTOM bottom-right and LEFT bottom-left.
	 */
	public static final int TOP = 0;
	public static final int RIGHT = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT = 3;
	
	/**
	 * The name of the problem.
	 */
	@Override
	public String getName() {
		return "Eternity";
	}
	
	@Override
	public String getInstanceName() {
		// The cast assumes setParametersOfInstance has already stored a Parameters object.
		return ((Parameters) this.parameters).instanceFileName;
	}

	/**
	 * The parameters of the problem.
	 */
	class Parameters implements IParameters {
		String instanceFileName;
	}

	private int model = 2;

	/**
	 * Sets the parameters of the problem : the instance file name.
	 * 
	 * @param numInstance
	 *            the number of the instance.
	 */
	@Override
	protected void setParametersOfInstance(int numInstance) {
		parameters = new Parameters();
		// The file list is static, so it is loaded once and shared by every instance. numInstance
		// must be below its size.
		if (Problem0.instanceFilenames == null) {
			instanceFilenames = loadInstanceFilenames(new String[] { ".txt" });
			ArgumentsManager.setNbInstances(Problem0.instanceFilenames.size());
		}
		((Parameters) parameters).instanceFileName = Problem0.instanceFilenames.get(numInstance);
	}

	// ************************************************************************
	// ***** Model data
	// ************************************************************************

	private int order;
	/**
	 * Each row is read as x, y, piece number, rotation (see addVariables).
	 */
	private int[][] clues; // Clues of the problem
	/**
	 * Row 0 stays null so piece numbers from the file index the array directly.
	 */
	private int[][] pieces; // Pieces of the problem, (up right down left)
	/**
	 * The three group arrays hold piece numbers and become the domains of the non-clue cells.
	 */
	private int[] cornerPieces; // Corner pieces of the problem
	private int[] borderPieces; // Border pieces (not corner) of the problem
	private int[] middlePieces; // Middle pieces (not border) of the problem

	// Utilitary method for rotation
	static int getColor(int[] piece, int edgePosition, int rotation) {
		// Rotation r turns the piece r quarter turns clockwise. For example, with r = 1 the TOP
		// edge reads index (0-1+4)%4 = 3, the old LEFT colour. The +4 keeps the operand
		// non-negative, since Java's % keeps the sign of the dividend.
		return piece[(edgePosition - rotation + 4) % 4];
	}

	/**
	 * Sorts each piece by how many of its edges equal BORDER_COLOR: 0 means middle, 1 means
	 * border, 2 or more means corner.
	 */
	private void buildPiecesDistribution() {
		this.cornerPieces = new int[4];
		// The sizes expect exactly the counts an order×order grid needs; order 4 gives 4 + 8 + 4 =
		// 16. A file with more pieces of one kind than that throws ArrayIndexOutOfBoundsException.
		this.borderPieces = new int[4 * (this.order - 2)];
		this.middlePieces = new int[(this.order - 2) * (this.order - 2)];
		int nb0 = 0;
		int nb1 = 0;
		int nb2 = 0;
		for (int i = 1; i < this.pieces.length; i++) {
			int nb = Toolkit.countNbOccurences(this.pieces[i], Problem0.BORDER_COLOR);
			if (nb == 0)
				this.middlePieces[nb0++] = i;
			else if (nb == 1)
				this.borderPieces[nb1++] = i;
			else
				this.cornerPieces[nb2++] = i;
		}
	}

	/**
	 * The file holds the order, an ignored value, the clue count, one line of four integers per
	 * clue, then order² lines of four colours per piece. Only IOException is caught: a missing
	 * line or a non-numeric token propagates as a runtime exception.
	 */
	private void loadEternityFile() {
		String instanceFileName = ((Parameters) this.parameters).instanceFileName;
		StringTokenizer st;
		try (BufferedReader in = new BufferedReader(new FileReader(instanceFileName))) {
			// Read the order, then a second value that is not used
			this.order = Integer.parseInt(in.readLine().trim());
			Integer.parseInt(in.readLine().trim());
			// Read the clues
			int nbClues = Integer.parseInt(in.readLine().trim());
			this.clues = new int[nbClues][4];
			for (int[] clue : this.clues) {
				st = new StringTokenizer(in.readLine().trim());
				for (int i = 0; i < clue.length; i++) {
					clue[i] = Integer.parseInt(st.nextToken());
				}
			}
			// Read the pieces
			this.pieces = new int[this.order * this.order + 1][4];
			this.pieces[0] = null; // because first number of piece is 1
			for (int i = 1; i < this.pieces.length; i++) {
				st = new StringTokenizer(in.readLine().trim());
				for (int j = 0; j < this.pieces[i].length; j++) {
					this.pieces[i][j] = Integer.parseInt(st.nextToken());
				}
			}
			buildPiecesDistribution();
		} catch (IOException e) {
			// A file that cannot be read ends the whole JVM instead of failing just this instance.
			System.out.println("Erreur ouverture fichier " + instanceFileName + " " + e);
			System.exit(1);
		}
	}

	// ------------------------------------------------------------------------
	// ------ Get the position of clues
	// ------------------------------------------------------------------------

	private int computeNbBordersFor(int x, int y) {
		// Coordinates are 1-based, so 1 and order are the outer rows and columns. With order 4,
		// (1,1) gives 2 and (1,3) gives 1.
		if ((x == 1 && y == 1) || (x == 1 && y == this.order) || (x == this.order && y == 1)
				|| (x == this.order && y == this.order))
			return 2;
		if (x == 1 || x == this.order || y == 1 || y == this.order)
			return 1;
		return 0;
	}

	/**
	 * The first clue with matching coordinates wins. Null means the cell is free.
	 */
	private int[] searchClue(int x, int y) {
		for (int[] clue : this.clues) {
			if (clue[0] == x && clue[1] == y)
				return clue;
		}
		return null;
	}

	// ************************************************************************
	// ***** Model structures
	// ************************************************************************

	private Variable[][] fullVariables; // [x][y] = human n_vertical

	private Variable[][] pieceVariables; // [x][y] = human n_piece

	private Variable[][] rotationVariables; // [x][y] = human rotation (real value are 0..3)

	private Variable[] cornerPieceVariables; // Corner pieces

	private Variable[] borderPieceVariables; // Border piece (corner is not considered)

	private Variable[] middlePieceVariables; // Middle piece (border is not considered)

	private static List<String> instanceFilenames;

	/**
	 * When true, a clue written as (a, b) lands on cell x = b, y = a.
	 */
	private boolean swapCluesCoordinates = true;

	/**
	 * Initializes all the variables of the problem.
	 */
	@Override
	protected void addVariables() {
		// The file must be loaded first because the domains come from the piece groups it builds.
		loadEternityFile();

		// Choice Variable of piece and rotation

		// Idee : les coordonnées utilisées par l'énoncé commence par en bas
		// à gauche, donc correspondent à l'inverse de x et y que je prends
		// d'habitude (x de gauche à droite et y de haut en bas).
		// Par simplicité, j'échange x et y quand je manipule les formats fournis
		// par les données du problème. Cela ne change rien, cela permet juste
		// de me remettre à l'endroit mon jeu -> validité.
		this.pieceVariables = new Variable[this.order + 1][this.order + 1];
		this.rotationVariables = new Variable[this.order + 1][this.order + 1];

		// Row and column 0 of both grids stay null. Variables are added in pairs, piece then
		// rotation, in x-major order.
		for (int x = 1; x <= this.order; x++) {
			for (int y = 1; y <= this.order; y++) {
				int[] clue = null;
				// Arguments are swapped so clue coordinates match the grid's x-column, y-row
				// convention.
				if (this.swapCluesCoordinates)
					clue = searchClue(y, x); // permutation for enonce
				else
					clue = searchClue(x, y);
				// A clue cell gets single-value domains: the clue's piece and rotation.
				if (clue != null) {
					// Cas d'un indice : c'est assez simple
					Variable variable = new Variable(this, new int[] { clue[2] });
					this.pieceVariables[x][y] = variable;
					addVariable(variable);

					variable = new Variable(this, new int[] { clue[3] });
					this.rotationVariables[x][y] = variable;
					addVariable(variable);
				} else {
					// Cas général
					int nbBorders = computeNbBordersFor(x, y);
					// The cell's position picks which group of pieces it may take, so a non-clue
					// corner cell can only ever hold a corner piece.
					Variable variable = new Variable(this, nbBorders == 0 ? this.middlePieces
							: (nbBorders == 1 ? this.borderPieces : this.cornerPieces));
					this.pieceVariables[x][y] = variable;
					addVariable(variable);

					// The rotation is counted in quarter turns, as getColor expects.
					variable = new Variable(this, 0, 3);
					this.rotationVariables[x][y] = variable;
					addVariable(variable);
				}
			}
		}

		// Topology management variables (corner, border and middle)

		this.cornerPieceVariables = new Variable[] { this.pieceVariables[1][1], this.pieceVariables[this.order][1],
				this.pieceVariables[this.order][this.order], this.pieceVariables[1][this.order] };

		// Each side is collected in turn (top, right, bottom, left) without its two corners,
		// giving 4*(order-2) entries. The corner array above runs clockwise from the top-left,
		// (1,1).
		this.borderPieceVariables = new Variable[4 * (this.order - 2)];
		int cnt = 0;
		for (int x = 2; x < this.order; x++)
			this.borderPieceVariables[cnt++] = this.pieceVariables[x][1]; // TOP
		for (int y = 2; y < this.order; y++)
			this.borderPieceVariables[cnt++] = this.pieceVariables[this.order][y]; // RIGHT
		for (int x = 2; x < this.order; x++)
			this.borderPieceVariables[cnt++] = this.pieceVariables[x][this.order]; // BOTTOM
		for (int y = 2; y < this.order; y++)
			this.borderPieceVariables[cnt++] = this.pieceVariables[1][y]; // LEFT

		// Inner cells have x and y in 2..order-1.
		this.middlePieceVariables = new Variable[(this.order - 2) * (this.order - 2)];
		cnt = 0;
		for (int x = 2; x < this.order; x++) {
			for (int y = 2; y < this.order; y++)
				this.middlePieceVariables[cnt++] = this.pieceVariables[x][y];
		}

	}

	// ************************************************************************
	// ***** Model Constraints
	// ************************************************************************

	class CornerConstraint extends Constraint {
		/**
		 * Holds which corner this is, using the TOP..LEFT constants described above.
		 */
		private int position; // orientation of the corner

		CornerConstraint(Problem problem, Variable[] involvedVariables, int position) {
			super(problem, involvedVariables);
			this.position = position;
		}

		@Override
		public boolean checkRealValues(int[] tuple) {
			// The tuple is (piece number, rotation), in the order the variables were passed in.
			int[] piece = Problem0.this.pieces[tuple[0]];
			int rotation = tuple[1];

			// The top-left corner needs border colour on its left and top edges. For example,
			// piece (0,0,5,7) satisfies this only with rotation 3: left reads piece[0] and top
			// reads piece[1].
			if (this.position == Problem0.TOP) {
				if (getColor(piece, Problem0.LEFT, rotation) == Problem0.BORDER_COLOR
						&& getColor(piece, Problem0.TOP, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			if (this.position == Problem0.RIGHT) {
				if (getColor(piece, Problem0.TOP, rotation) == Problem0.BORDER_COLOR
						&& getColor(piece, Problem0.RIGHT, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			if (this.position == Problem0.BOTTOM) {
				if (getColor(piece, Problem0.RIGHT, rotation) == Problem0.BORDER_COLOR
						&& getColor(piece, Problem0.BOTTOM, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			assert this.position == Problem0.LEFT;
			if (getColor(piece, Problem0.BOTTOM, rotation) == Problem0.BORDER_COLOR
					&& getColor(piece, Problem0.LEFT, rotation) == Problem0.BORDER_COLOR)
				return true;
			return false;
		}
	}

	/**
	 * Only the outward edge is checked. The border-piece domain already limits the cell to pieces
	 * with exactly one border edge.
	 */
	class BorderConstraint extends Constraint {
		private int position; // orientation of the border

		BorderConstraint(Problem problem, Variable[] involvedVariables, int position) {
			super(problem, involvedVariables);
			this.position = position;
		}

		@Override
		public boolean checkRealValues(int[] tuple) {
			int[] piece = Problem0.this.pieces[tuple[0]];
			int rotation = tuple[1];

			if (this.position == Problem0.TOP) {
				if (getColor(piece, Problem0.TOP, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			if (this.position == Problem0.RIGHT) {
				if (getColor(piece, Problem0.RIGHT, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			if (this.position == Problem0.BOTTOM) {
				if (getColor(piece, Problem0.BOTTOM, rotation) == Problem0.BORDER_COLOR)
					return true;
				return false;
			}

			assert this.position == Problem0.LEFT;
			if (getColor(piece, Problem0.LEFT, rotation) == Problem0.BORDER_COLOR)
				return true;
			return false;
		}
	}

	/**
	 * The tuple is (left piece, its rotation, right piece, its rotation). The right edge of the
	 * first must equal the left edge of the second.
	 */
	class HorizontalConstraint extends Constraint { // left-right

		HorizontalConstraint(Problem problem, Variable[] involvedVariables) {
			super(problem, involvedVariables);
		}

		@Override
		public boolean checkRealValues(int[] tuple) {

			// Two adjacent cells cannot take the same piece. This also covers pairs that straddle
			// groups, such as a corner cell and its neighbouring border cell.
			if (tuple[0] == tuple[2])
				return false; // no piece appears twice

			if (getColor(Problem0.this.pieces[tuple[0]], Problem0.RIGHT, tuple[1]) == getColor(
					Problem0.this.pieces[tuple[2]], Problem0.LEFT, tuple[3]))
				return true;
			return false;
		}
	}

	/**
	 * The tuple is (upper piece, rotation, lower piece, rotation). The upper piece's bottom edge
	 * must match the lower piece's top edge.
	 */
	class VerticalConstraint extends Constraint { // top-bottom

		VerticalConstraint(Problem problem, Variable[] involvedVariables) {
			super(problem, involvedVariables);
		}

		@Override
		public boolean checkRealValues(int[] tuple) {

			if (tuple[0] == tuple[2])
				return false; // no piece appears twice

			if (getColor(Problem0.this.pieces[tuple[0]], Problem0.BOTTOM, tuple[1]) == getColor(
					Problem0.this.pieces[tuple[2]], Problem0.TOP, tuple[3]))
				return true;
			return false;
		}
	}

	/**
	 * Accepts a tuple only if no two of its values are equal. Applied to the four corner piece
	 * variables.
	 */
	class CornerAllDiff extends Constraint {

		CornerAllDiff(Problem problem, Variable[] involvedVariables) {
			super(problem, involvedVariables);
		}

		@Override
		public boolean checkRealValues(int[] tuple) {

			// Checks every pair i < j, which is enough for four values.
			for (int i = 0; i < tuple.length - 1; i++) {
				for (int j = i + 1; j < tuple.length; j++) {
					if (tuple[i] == tuple[j])
						return false;
				}
			}
			return true;
		}
	}

	/**
	 * Initializes all the constraints of the problem.
	 */
	@Override
	protected void addConstraints() {

		// --- Corner constraints

		addConstraint(new CornerConstraint(this, new Variable[] { this.pieceVariables[1][1],
				this.rotationVariables[1][1] }, Problem0.TOP));

		// Each corner cell is paired with the corner name matching where it sits in the grid.
		addConstraint(new CornerConstraint(this, new Variable[] { this.pieceVariables[this.order][1],
				this.rotationVariables[this.order][1] }, Problem0.RIGHT));

		addConstraint(new CornerConstraint(this, new Variable[] { this.pieceVariables[this.order][this.order],
				this.rotationVariables[this.order][this.order] }, Problem0.BOTTOM));

		addConstraint(new CornerConstraint(this, new Variable[] { this.pieceVariables[1][this.order],
				this.rotationVariables[1][this.order] }, Problem0.LEFT));

		// --- Border constraints

		for (int x = 2; x < this.order; x++) { // TOP
			// Each non-corner outer cell must face border colour on its own side.
			addConstraint(new BorderConstraint(this, new Variable[] { this.pieceVariables[x][1],
					this.rotationVariables[x][1] }, Problem0.TOP));
		}

		for (int y = 2; y < this.order; y++) { // RIGHT
			addConstraint(new BorderConstraint(this, new Variable[] { this.pieceVariables[this.order][y],
					this.rotationVariables[this.order][y] }, Problem0.RIGHT));
		}

		for (int x = 2; x < this.order; x++) { // BOTTOM
			addConstraint(new BorderConstraint(this, new Variable[] { this.pieceVariables[x][this.order],
					this.rotationVariables[x][this.order] }, Problem0.BOTTOM));
		}

		for (int y = 2; y < this.order; y++) { // LEFT
			addConstraint(new BorderConstraint(this, new Variable[] { this.pieceVariables[1][y],
					this.rotationVariables[1][y] }, Problem0.LEFT));
		}

		// --- Middle constraints

		for (int x = 1; x <= this.order; x++) {
			for (int y = 1; y <= this.order; y++) {
				// Every cell links to its right and lower neighbour, so each shared edge gets
				// exactly one constraint. Order 4 gives 12 horizontal and 12 vertical constraints.
				if (x < this.order) { // Constraint with neighbor by right
					addConstraint(new HorizontalConstraint(this, new Variable[] { this.pieceVariables[x][y],
							this.rotationVariables[x][y], this.pieceVariables[x + 1][y],
							this.rotationVariables[x + 1][y] }));
				}
				if (y < this.order) { // Constraint with neighbor by bottom
					addConstraint(new VerticalConstraint(this, new Variable[] { this.pieceVariables[x][y],
							this.rotationVariables[x][y], this.pieceVariables[x][y + 1],
							this.rotationVariables[x][y + 1] }));
				}
			}
		}

		// --- AllDifferent all by group

		addConstraint(new CornerAllDiff(this, this.cornerPieceVariables));

		// Distinctness is enforced per group. Non-clue cells of different groups draw from
		// disjoint piece lists.
		addConstraint(new AllDifferent(this, this.borderPieceVariables));

		addConstraint(new AllDifferent(this, this.middlePieceVariables));
	}

	// ------------------------------------------------------------------------
	// ------ DISPLAY
	// ------------------------------------------------------------------------

	private void display(int[][] matrix) {
		// Prints one row per line with values separated by spaces.
		for (int[] row : matrix) {
			for (int value : row)
				System.out.print(value + " ");
			System.out.println();
		}
	}

	/**
	 * Reports each colour that appears more than once on a piece as count*colour. For example,
	 * (3,5,3,3) gives 3*3. seen marks later copies so a repeated colour is not counted again from
	 * a later index.
	 */
	private String computeMultipleOccurrences(int[] piece) {
		boolean[] seen = new boolean[4];
		String s = "";
		// The last index is skipped because it has no later edge to compare with.
		for (int i = 0; i < piece.length - 1; i++) {
			if (seen[i])
				continue;
			int cnt = 1;
			for (int j = i + 1; j < piece.length; j++) {
				if (piece[i] == piece[j]) {
					seen[j] = true;
					cnt++;
				}
			}
			if (cnt > 1)
				s += cnt + "*" + piece[i];
		}
		return s;
	}

	private String displayColors(int[] piece) {
		// Values below 10 get a leading space so one- and two-digit colours line up in columns.
		return "("
				+ (piece[0] < 10 ? " " + piece[0] : piece[0])
				+ " "
				+ (piece[1] < 10 ? " " + piece[1] : piece[1])
				+ " "
				+ (piece[2] < 10 ? " " + piece[2] : piece[2])
				+ " "
				+ (piece[3] < 10 ? " " + piece[3] : piece[3]) + ")  "
				+ computeMultipleOccurrences(piece);

	}

	/**
	 * Returns, in ascending order, the numbers of the pieces that have at least one edge of the
	 * given colour.
	 */
	private List<Integer> computeColorOccurrences(int color) {
		List<Integer> list = new ArrayList<>();
		for (int i = 1; i < this.pieces.length; i++) {
			if (Toolkit.countNbOccurences(this.pieces[i], color) > 0)
				list.add(i);
		}
		return list;
	}

	// ------------------------------------------------------------------------
	// ------ STATS
	// ------------------------------------------------------------------------

	private void displayStats() {
		// Prints each group's pieces with their colours, then for each colour the pieces that
		// carry it.
		System.out.println("Corner pieces");
		int cnt = 1;
		for (int i = 0; i < this.cornerPieces.length; i++) {
			int[] piece = this.pieces[this.cornerPieces[i]];
			System.out.println("  P" + this.cornerPieces[i] + " is " + displayColors(piece));
		}
		System.out.println();

		System.out.println("Border pieces");
		for (int i = 0; i < this.borderPieces.length; i++) {
			int[] piece = this.pieces[this.borderPieces[i]];
			System.out.println("  P" + this.borderPieces[i] + " is " + displayColors(piece));
		}
		System.out.println();

		System.out.println("Middle pieces");
		for (int i = 0; i < this.middlePieces.length; i++) {
			int[] piece = this.pieces[this.middlePieces[i]];
			System.out.println("  P" + this.middlePieces[i] + " is " + displayColors(piece));
		}
		System.out.println();

		System.out.println("Colors");
		// Counting starts at 1, so BORDER_COLOR 0 is left out. order*order*4, the total number of
		// edges, bounds how many colours there can be.
		for (int i = 1; i < this.order * this.order * 4; i++) {
			System.out.print("  C" + i + " in ");
			List<Integer> list = computeColorOccurrences(i);
			// Stops at the first colour no piece uses, so only colours numbered without gaps from
			// 1 are listed.
			if (list.size() == 0)
				break;
			System.out.print(list.size() + " pieces : ");
			for (int id : list)
				System.out.print(id + (Toolkit.countNbOccurences(this.pieces[id], i) > 1 ? "("
						+ Toolkit.countNbOccurences(this.pieces[id], i) + ") " : " "));
			System.out.println();
		}

	}

}
