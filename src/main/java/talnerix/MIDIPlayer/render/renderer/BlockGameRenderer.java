/*
 * Runs a falling-block puzzle game on a board of 10 columns by 40 rows and draws it into the
 * renderer's frame buffer. Board rows map to frame rows and board columns map to key columns. Key
 * events arrive on another thread and are buffered under inputLock; each update replays the
 * buffered presses, then applies gravity, soft drop and lock delay through dropCurrentMino.
 * generateFrames paints the walls, locked blocks, ghost and active piece, the three-piece preview
 * and the held piece. Pieces come from a shuffled bag of the seven shapes in minos, and start must
 * run first because it calls reset, which spawns the first piece.
 */
package talnerix.MIDIPlayer.render.renderer;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.sound.midi.Receiver;

import talnerix.MIDIPlayer.app.MIDIPlayerApp;
import talnerix.MIDIPlayer.midi.MIDISequence;
import talnerix.MIDIPlayer.resourcepack.ResourcePack;

/**
 * A renderer that runs a falling-block game.
 */
public class BlockGameRenderer extends AbstractDefaultMIDIRenderer {
	/**
	 * Holds a piece shape as a row-major grid where cell (x, y) is blocks[y * width + x] and y
	 * grows downward. Rotation never changes an instance: rotateLeft and rotateRight build a new
	 * Mino with width and height swapped, so the shared templates in minos are reused unchanged.
	 */
	private static class Mino {
		/** The color of the mino */
		BlockColor color;
		/** The size of the mino */
		final int width, height;
		/** The blocks */
		final boolean[] blocks;


		/** The current rotation ([0, 3], clockwise) */
		int rotation;

		/**
		 * Creates an all-empty grid for the rotate methods to fill cell by cell.
		 */
		private Mino(BlockColor color, int width, int height, int rotation) {
			this(color, width, height, rotation, new boolean[width * height]);
		}

		/**
		 * Keeps the given array itself as the grid; its length must be exactly width * height or
		 * an IllegalArgumentException is thrown.
		 */
		Mino(BlockColor color, int width, int height, int rotation, boolean[] blocks) {
			if (blocks.length != width * height)
				throw new IllegalArgumentException("blocks.length does not match block count (width * height = " + (width * height) + ", blocks.length = " + blocks.length + ")");

			this.color = color;
			this.width = width;
			this.height = height;
			this.rotation = rotation;
			this.blocks = blocks;
		}

		/**
		 * Any character other than a space is a block; rows needs at least height strings of at
		 * least width characters each, otherwise indexing throws.
		 */
		Mino(BlockColor color, int width, int height, int rotation, String... rows) {
			this.color = color;
			this.width = width;
			this.height = height;
			this.rotation = rotation;

			blocks = new boolean[height * width];

			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					blocks[y * width + x] = rows[y].charAt(x) != ' ';
		}

		/**
		 * Cells outside the grid read as empty, so callers can scan around a piece without their
		 * own bounds checks.
		 */
		boolean get(int x, int y) {
			if (x < 0 || x >= width)
				return false;

			if (y < 0 || y >= height)
				return false;

			return blocks[y * width + x];
		}

		/**
		 * Writes outside the grid are ignored.
		 */
		private void set(int x, int y, boolean block) {
			if (x < 0 || x >= width)
				return;

			if (y < 0 || y >= height)
				return;

			blocks[y * width + x] = block;
		}

		/**
		 * Rotates the mino counter-clockwise and returns the result.
		 */
		Mino rotateLeft() {
			// Source cell (x, y) lands at (y, width - 1 - x) in the swapped grid, so the top-right
			// corner becomes the top-left; rotation steps down, with 0 wrapping to 3.
			var rotated = new Mino(color, height, width, rotation == 0 ? 3 : rotation - 1);

			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					rotated.set(y, width - 1 - x, get(x, y));

			return rotated;
		}

		/**
		 * Rotates the mino clockwise and returns the result.
		 */
		Mino rotateRight() {
			// Source cell (x, y) lands at (height - 1 - y, x), so the top-left corner becomes the
			// top-right; rotation steps up modulo 4, so 3 wraps to 0.
			var rotated = new Mino(color, height, width, (rotation + 1) % 4);

			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					rotated.set(height - 1 - y, x, get(x, y));

			return rotated;
		}
	}

	/**
	 * Each constant's ordinal is the index of its colour in the palette from
	 * Assets.generateColors, and the ordinal plus the constant count selects its
	 * background-blended copy. GRAY is used for the walls, for a spent hold piece and for the
	 * board after game over.
	 */
	private enum BlockColor {
		AQUA(0x00FFFF),
		YELLOW(0xFFFF00),
		GREEN(0x00FF00),
		RED(0xFF0000),
		BLUE(0x0000FF),
		ORANGE(0xFF7F00),
		PINK(0xFF007F),
        GRAY(0x404040);

		final Color color;

		BlockColor(int rgb) {
			this.color = new Color(rgb);
		}
	}

	/**
	 * Installs its own Assets so the palette holds the block colours; game state stays empty until
	 * start calls reset.
	 */
	public BlockGameRenderer(MIDIPlayerApp app, int width, int height, boolean transparent, Receiver r) {
		super(app, width, height, transparent, r);
		assets = new Assets();

        setLoop(true);
	}

	public class Assets extends AbstractDefaultMIDIRenderer.Assets {
		@Override
		public void generateColoredTextures(int colorsToGenerate) {
			// Requests at least twice the block-colour count, so the 8 pure colours and their 8
			// blended copies both fit.
			super.generateColoredTextures(Math.max(BlockColor.values().length * 2, colorsToGenerate));
		}

		@Override
		protected Color[] generateColors(MIDISequence seq, ResourcePack pack, int colorCount) {
			var background = app.getConfig().render.getBackground();

			var colors = new Color[colorCount];

			var blockColors = BlockColor.values();

			for (int i = 0; i < blockColors.length; i++) {
				colors[i] = blockColors[i].color;
				// Mixes 20% of the block colour with 80% of the configured background; for
				// example, pure red over a black background gives (51, 0, 0). Only the first 16
				// entries are filled, and any further entries stay null.
				colors[blockColors.length + i] = new Color((int)(blockColors[i].color.getRed() * 0.2f + background.getRed() * 0.8f), (int)(blockColors[i].color.getGreen() * 0.2f + background.getGreen() * 0.8f), (int)(blockColors[i].color.getBlue() * 0.2f + background.getBlue() * 0.8f));
			}

			return colors;
		}
	}

	/**
	 * Only the bottom 20 rows, indices 20 to 39, are shown; the rows above them form a hidden
	 * spawn area.
	 */
	private static final int playarea_columns = 10;
	private static final int playarea_rows = 40;
	private static final int playarea_visible_rows = 20;

	/**
	 * Locked cells indexed [row][column], with row 0 at the top; null means empty, otherwise the
	 * colour of the piece that locked there.
	 */
	private final BlockColor[][] blocks = new BlockColor[playarea_rows][playarea_columns];

	/**
	 * The seven templates in spawn orientation; the 3x3 and 4x4 boxes include empty rows so that
	 * rotation turns each shape about the box centre.
	 */
	private final Mino[] minos = new Mino[] {
			new Mino(BlockColor.AQUA, 4, 4, 0,
					"    ",
					"####",
					"    ",
					"    "
			),
			new Mino(BlockColor.YELLOW, 2, 2, 0,
					"##",
					"##"
			),
			new Mino(BlockColor.GREEN, 3, 3, 0,
					" ##",
					"## ",
					"   "
			),
			new Mino(BlockColor.RED, 3, 3, 0,
					"## ",
					" ##",
					"   "
			),
			new Mino(BlockColor.BLUE, 3, 3, 0,
					"#  ",
					"###",
					"   "
			),
			new Mino(BlockColor.ORANGE, 3, 3, 0,
					"  #",
					"###",
					"   "
			),
			new Mino(BlockColor.PINK, 3, 3, 0,
					" # ",
					"###",
					"   "
			)
	};

	/* Input from another (non-rendering) thread */
	private final Object inputLock = new Object();
	/**
	 * Keys currently held, read on each update for soft drop.
	 */
	private final HashSet<Integer> keysDown = new HashSet<>();
	/**
	 * Presses in arrival order since the last update; update replays them and then clears the
	 * list.
	 */
	private final ArrayList<Integer> keysPressed = new ArrayList<>();

	/* Game state */
	private boolean isGameOver;
	/**
	 * Value from calcTargetTime, used as the clock for gravity and lock delay.
	 */
	private double time;

	/**
	 * The falling piece, possibly rotated; minoX and minoY give the board cell of its box's
	 * top-left corner and may be negative where the box's edge columns are empty.
	 */
	private Mino mino = null;
	/**
	 * The piece as it spawned, so hold stores it unrotated.
	 */
	private Mino minoOriginalRotation = null;

	/**
	 * The current bag: a shuffled copy of minos drained from the end.
	 */
	private final ArrayList<Mino> minosShuffled = new ArrayList<>();
	/**
	 * Preview queue, topped up to 3 pieces on every spawn.
	 */
	private final ArrayDeque<Mino> nextMinos = new ArrayDeque<>(3);

	private int minoX = 0;
	private int minoY = 0;

	/**
	 * Lowest row reached by the current piece; reaching a new lowest row refills
	 * minoMovesUntilLock to 15.
	 */
	private int minoLowestY = 0;
	/**
	 * Gravity period: the time between automatic one-row drops.
	 */
	private double minoMoveInterval = 500;
	/**
	 * Time of the last gravity step, or of the last move that restarted the lock delay.
	 */
	private double lastMinoMove;
	/**
	 * True when the piece cannot move one row down.
	 */
	private boolean isMinoTouchingGound;
	/**
	 * Moves that may still restart the lock timer while the piece is grounded; once this drops
	 * below zero, moves no longer delay locking.
	 */
	private int minoMovesUntilLock;

	private Mino holdMino;
	/**
	 * Set by hold and cleared only when a fresh piece comes from the queue, so hold works once per
	 * piece.
	 */
	private boolean isHoldUsed;

    /**
     * Points from line clears and drops, reported as the note count.
     */
    private long score;

	// MAIN GAME STUFF

	/** Resets the game. Must be called before the first frame is generated. */
	private void reset() {
		// Clear board
		for (var block : blocks)
			java.util.Arrays.fill(block, null);

		isGameOver = false;
		score = 0;
		time = 0;

		minosShuffled.clear();
		nextMinos.clear();

		holdMino = null;
		isHoldUsed = false;

		// With the queue emptied above, nextMino draws the first piece straight from a new bag and
		// then fills the three-piece preview.
		nextMino();
	}

	// INPUT HANDLING

	public void moveLeft() {
		// A blocked move changes nothing; only a successful shift counts as a move for the lock
		// delay.
		if (!moveAndCollide(-1, 0)) {
			minoMoved(false);
		}
	}

	public void moveRight() {
		if (!moveAndCollide(1, 0)) {
			minoMoved(false);
		}
	}

	/**
	 * Builds the counter-clockwise shape and, if it collides where it stands, tries four kick
	 * offsets for 3x3 or 4x4 boxes; the first clear offset wins. The 2x2 piece gets no kicks, and
	 * if nothing fits the rotation is dropped.
	 */
	public void rotateLeft() {
		var rotated = mino.rotateLeft();

		int moveX = 0, moveY = 0;

		// The 4x4 branch leaves through break collide to the shared commit below, the 3x3 branch
		// commits inline, and falling out of the block means every offset collided.
		collide: if (collides(rotated, minoX + moveX, minoY + moveY)) {
			// Wall-kicks:
			if (rotated.width == 3 && rotated.height == 3) { // T-MINO
				moveX = rotated.rotation == 0 || rotated.rotation == 3 ? 1 : -1; // Step 1
				moveY = 0;

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					// moveAndCollide repeats the test that just passed, so the piece always moves
					// here.
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveY += rotated.rotation == 0 || rotated.rotation == 2 ? 1 : -1; // Step 2

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveX = 0;
				moveY = rotated.rotation == 0 || rotated.rotation == 2 ? -2 : 2; // Step 3

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveX = rotated.rotation == 0 || rotated.rotation == 3 ? 1 : -1; // Step 4

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

			} else if (rotated.width == 4 && rotated.height == 4) { // I-MINO

				// x1 and x2 are the two horizontal offsets for the target rotation, and steps 3
				// and 4 pair one of them with a vertical shift; for example, turning from 0 to 3
				// tries (-2, 0), (1, 0), (-2, -2) and then (1, -1).
				int x1 = 0;

				switch (rotated.rotation) {
					case 0 -> x1 = 2; // Right
					case 1 -> x1 = 1;
					case 2 -> x1 = 1;
					case 3 -> x1 = -2; // Right
				}

				moveX = x1; // Step 1
				moveY = 0;

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				int x2 = 0;

				switch (rotated.rotation) {
					case 0 -> x2 = -1; // Left
					case 1 -> x2 = -2;
					case 2 -> x2 = -2;
					case 3 -> x2 = 1; // Left
				}

				moveX = x2; // Step 2

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				switch (rotated.rotation) {
					case 0 -> {
						moveX = x1;
						moveY = -2;
					} // Right
					case 1 -> {
						moveX = x1;
						moveY = 2;
					}
					case 2 -> {
						moveX = x2;
						moveY = 2;
					} // Left
					case 3 -> {
						moveX = x1;
						moveY = -2;
					} // Right
				}

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				switch (rotated.rotation) {
					case 0 -> {
						moveX = x2;
						moveY = 1;
					} // Left
					case 1 -> {
						moveX = x2;
						moveY = 1;
					} // Left
					case 2 -> {
						moveX = x1;
						moveY = -1;
					} // Right
					case 3 -> {
						moveX = x2;
						moveY = -1;
					} // Left
				}

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

			}

			// Every offset collided, so the piece keeps its old rotation and position.
			return;
		}

		// Reached with a zero offset when the plain rotation fits, or with the offset that passed.
		this.mino = rotated;

		moveAndCollide(moveX, moveY);
		minoMoved(false);
	}

	/**
	 * Mirrors rotateLeft for the clockwise shape, using its own offset tables.
	 */
	public void rotateRight() {
		var rotated = mino.rotateRight();

		int moveX = 0, moveY = 0;

		collide: if (collides(rotated, minoX + moveX, minoY + moveY)) {
			// Wall-kicks:
			if (rotated.width == 3 && rotated.height == 3) { // T-MINO
				// For example, turning from 3 to 0 tries (-1, 0), (-1, 1), (0, -2) and then (-1,
				// -2).
				moveX = rotated.rotation == 0 || rotated.rotation == 1 ? -1 : 1; // Step 1
				moveY = 0;

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveY += rotated.rotation == 0 || rotated.rotation == 2 ? 1 : -1; // Step 2

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveX = 0;
				moveY = rotated.rotation == 0 || rotated.rotation == 2 ? -2 : 2; // Step 3

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

				moveX = rotated.rotation == 0 || rotated.rotation == 1 ? -1 : 1; // Step 4

				if (!collides(rotated, minoX + moveX, minoY + moveY)) {
					mino = rotated;
					moveAndCollide(moveX, moveY);
					minoMoved(false);

					return;
				}

			} else if (rotated.width == 4 && rotated.height == 4) { // I-MINO

				// For example, turning from 0 to 1 tries (1, 0), (-2, 0), (1, 1) and then (-2, 2).
				int x1 = 0;

				switch (rotated.rotation) {
					case 0 -> x1 = -2; // left
					case 1 -> x1 =  1;
					case 2 -> x1 = -1;
					case 3 -> x1 = -2; // Left
				}

				moveX = x1; // Step 1
				moveY = 0;

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				int x2 = 0;

				switch (rotated.rotation) {
					case 0 -> x2 =  1; // Right
					case 1 -> x2 = -2;
					case 2 -> x2 =  2;
					case 3 -> x2 =  1; // Right
				}

				moveX = x2; // Step 2

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				switch (rotated.rotation) {
					case 0 -> { moveX = x2; moveY =  1; } // Right
					case 1 -> { moveX = x1; moveY =  1; }
					case 2 -> { moveX = x1; moveY = -1; } // Left
					case 3 -> { moveX = x1; moveY = -1; }
				}

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

				switch (rotated.rotation) {
					case 0 -> { moveX = x1; moveY = -2; } // Left
					case 1 -> { moveX = x2; moveY = +2;             }
					case 2 -> { moveX = x2; moveY = +2; } // Right
					case 3 -> { moveX = x2; moveY = -2;             }
				}

				if (!collides(rotated, minoX + moveX, minoY + moveY))
					break collide;

			}

			// No offset fits, so the rotation is discarded.
			return;
		}

		this.mino = rotated;

		moveAndCollide(moveX, moveY);
		minoMoved(false);
	}

	/**
	 * Steps down one row at a time until dropCurrentMino locks the piece or ends the game, adding
	 * 2 points for each row actually fallen.
	 */
	public void hardDrop() {
		while (!dropCurrentMino()) {
            score += 2;
        }
	}

	public void hold() {
		if (isHoldUsed) return;

		if (holdMino == null) {
			// The first hold takes the next piece from the queue; the spawn-orientation shape is
			// stored, so a held piece always returns unrotated.
			holdMino = minoOriginalRotation;

			nextMino();
		} else {
			var tmp = holdMino;
			holdMino = minoOriginalRotation;

			// Passing the held piece bypasses the queue and leaves isHoldUsed untouched.
			nextMino(tmp);
		}

		// Must come after nextMino, because its no-argument path clears this flag for a fresh
		// piece.
		isHoldUsed = true;
	}

	// GRAVITY AND SOFT DROP

	/**
	 * Called after moving the mino (<b>not</b> during gravity movement),
	 * resets the lock timer.
	 * @param isMinoDropped is only <code>true</code> if the current mino is going to be dropped right now.
	 */
	private void minoMoved(boolean isMinoDropped) {
		// A grounded piece that moves restarts the lock timer, at most 16 times from a full
		// counter of 15 (counting down to -1); gravity steps pass true and never spend the
		// counter.
		isMinoTouchingGound = collides(mino, minoX, minoY + 1);

		if (isMinoTouchingGound && !isMinoDropped && minoMovesUntilLock >= 0) {
			// Mino can still move
			minoMovesUntilLock--;
			lastMinoMove = time;
		}
	}

	/**
	 *
	 * @return <code>true</code> if the mino was dropped on the floor, <code>false</code> if only moved down
	 */
	private boolean dropCurrentMino() {
		// Restarts the step timer from the current time, whether the piece moves or locks.
		lastMinoMove = time;

		// A blocked downward step means the piece rests on something, so it locks into the board.
		if (moveAndCollide(0, 1)) {
			// Drop into blocks array
			boolean isAllBlocksAboveSkyline = true;

			for (int y = 0; y < mino.height; y++) {
				int my = minoY + y;
				// Cells above the board are not written; rows or columns past the far edge end
				// their loops.
				if (my < 0) continue;
				if (my >= playarea_rows) break;

				for (int x = 0; x < mino.width; x++) {
					int mx = minoX + x;
					if (mx < 0) continue;
					if (mx >= playarea_columns) break;

					if (mino.get(x, y)) {
						blocks[my][minoX + x] = mino.color;

						if (my >= playarea_visible_rows) {
							isAllBlocksAboveSkyline = false;
						}
					}
				}
			}

			// If no cell landed in the visible rows, the piece locked entirely in the hidden area,
			// and the game ends without spawning another piece.
			if (isAllBlocksAboveSkyline) {
				isGameOver = true;
				return true;
			}

			// Rows are cleared
			int rowsCleared = 0;

			// Scans upward from the bottom; after a full row is removed, everything above it
			// shifts down and the same y is checked again. For example, with rows 38 and 39 both
			// full, row 39 is cleared, row 38's contents move down and are cleared too, giving
			// rowsCleared 2.
			for (int y = playarea_rows - 1; y >= 0; /*dec in for body*/) {
				boolean full = true;

				for (int x = 0; x < playarea_columns; x++)
					if (blocks[y][x] == null) {
						full = false;
						break;
					}

				if (full) {
					rowsCleared++;

					if (minoMoveInterval > 1_000_000)
						minoMoveInterval -= 1_000_000;

					// Move skylines down:
					for (int y1 = y; y1 > 0; y1--)
						System.arraycopy(blocks[y1 - 1], 0, blocks[y1], 0, playarea_columns);

					// Nothing lies above the top row to copy in, so it becomes empty.
					java.util.Arrays.fill(blocks[0], null);
				} else y--; // Don't decrement when we clear a row, go through the row again when we moved the skylines
			}

			// Four or more rows all score 800.
			if (rowsCleared == 1)
				score += 100; // Single: 100
			else if (rowsCleared == 2)
				score += 300; // Double: 300
			else if (rowsCleared == 3)
				score += 500; // Triple: 500
			else if (rowsCleared >= 4)
				score += 800; // Quad: 800

			// The next piece spawns after clearing, so its spawn test sees the settled board.
			nextMino();

			return true;
		} else {
			// The first successful step after a spawn always refills the counter, because nextMino
			// sets minoLowestY to Integer.MIN_VALUE.
			if (minoY > minoLowestY) {
				minoLowestY = minoY;
				minoMovesUntilLock = 15;
			}

			minoMoved(true);

			return false;
		}
	}

	// MOVEMENT

	private Mino takeRandomMino() {
		// Refills the bag with one of each of the seven templates in random order, so the seven
		// draws from one bag contain every shape once.
		if (minosShuffled.isEmpty()) {
			minosShuffled.addAll(Arrays.asList(minos));
			Collections.shuffle(minosShuffled);
		}

		// Removing from the end avoids shifting the list.
		return minosShuffled.remove(minosShuffled.size() - 1);
	}

	private void nextMino() {
        nextMino(null);
    }

    /**
     * A null argument takes the queue head, or a new random piece when the queue is empty as after
     * reset, and re-enables hold; a non-null argument comes from hold and skips the queue.
     */
    private void nextMino(Mino mino) {
        // Take and enqueue minos
        if (mino == null) {
        	mino = nextMinos.pollFirst();

        	if (mino == null) {
        		mino = takeRandomMino();
			}

        	isHoldUsed = false;
        }

        this.mino = mino;
        minoOriginalRotation = mino;

        // Topping the queue up after taking a piece keeps three previews.
        while (nextMinos.size() < 3) {
        	nextMinos.add(takeRandomMino());
        }

        // Reset position and rotation
        minoX = playarea_columns / 2 - mino.width / 2;
        // Column 5 - width / 2 gives 4 for the 3x3 and 2x2 boxes and 3 for the 4x4 box; the box's
        // bottom row sits on row 20, so for a 3x3 box minoY is 18.
        minoY = playarea_visible_rows - mino.height + 1;

        // Makes the first gravity step count as a new lowest row.
        minoLowestY = Integer.MIN_VALUE;
        lastMinoMove = time;

        isMinoTouchingGound = false;

        // A blocked spawn position ends the game.
        if (collides(mino, minoX, minoY)) {
        	isGameOver = true;
			return;
		}

        // The new piece drops one row at once if it can; passing true keeps this from spending a
        // lock move.
        moveAndCollide(0, 1);
        minoMoved(true);
    }

	/**
	 * Moves the mino by relX, relY, does not process move if it would clip into a wall or other blocks.
	 * @return <code>true</code> if mino collided, <code>false</code> otherwise
	 */
	private boolean moveAndCollide(int relX, int relY) {
		// On collision nothing changes, so callers can probe a move and act on the result.
		if (collides(mino, minoX + relX, minoY + relY))
			return true;

		minoX += relX;
		minoY += relY;

		return false;
	}

	/**
	 * @return <code>true</code>, if a mino collides with a wall or other blocks
	 */
	private boolean collides(Mino mino, int minoX, int minoY) {
		// Only filled cells are tested against the floor, both walls and locked blocks; cells
		// above row 0 pass, so a piece may stick out over the top of the board.
		for (int y = mino.height - 1; y >= 0; y--) {
			int my = minoY + y;
			if (my < 0) continue;

			for (int x = 0; x < mino.width; x++)
				if (mino.get(x, y)) {
					int mx = minoX + x;

					if (my >= playarea_rows || mx < 0 || mx >= playarea_columns || blocks[my][mx] != null)
						return true;
				}
		}

		return false;
	}

	// RENDERING

	@Override
	public synchronized void start() {
		// reset runs after the base start, so the board and the first piece exist before any frame
		// is generated.
		super.start();

		reset();
	}

	@Override
	public synchronized void update() {
		// A game over found during the previous call closes the renderer before any further state
		// changes.
		if (isGameOver) {
			close();
			return;
		}

		time = calcTargetTime();

		// While paused, stopped or before time zero, buffered presses are discarded so that they
		// do not fire on resume; the base update still runs.
		if (isPaused() || !isRunning() || time < 0) {
			synchronized (inputLock) {
				keysPressed.clear();
			}
			super.update();
			return;
		}

		boolean softDrop = false;

		// Held and buffered keys are read under inputLock because the key handlers write them from
		// another thread; presses are applied in arrival order before gravity.
		synchronized (inputLock) {
			softDrop = keysDown.contains(SoftDropKeys.Key0) || keysDown.contains(SoftDropKeys.Key1) || keysDown.contains(SoftDropKeys.Key2);

			for (var key : keysPressed) {
				switch (key) {
					case HoldKeys.Key0, HoldKeys.Key1, HoldKeys.Key2:
						hold();
						break;

					case RotateLeftKeys.Key0, RotateLeftKeys.Key1, RotateLeftKeys.Key2, RotateLeftKeys.Key3:
						rotateLeft();
						break;

					case MoveLeftKeys.Key0, MoveLeftKeys.Key1, MoveLeftKeys.Key2:
						moveLeft();
						break;

					case RotateRightKeys.Key0, RotateRightKeys.Key1, RotateRightKeys.Key2, RotateRightKeys.Key3, RotateRightKeys.Key4, RotateRightKeys.Key5:
						rotateRight();
						break;

					case MoveRightKeys.Key0, MoveRightKeys.Key1, MoveRightKeys.Key2:
						moveRight();
						break;

					case HardDropKeys.Key0:
					case HardDropKeys.Key1:
						hardDrop();
						break;
				}
			}

			keysPressed.clear();
		}

		final double moveInterval;

		// Soft drop divides the gravity period by 20, so 500 becomes 25; a grounded piece that
		// still has lock moves waits a fixed 500 before the step that locks it.
		if (softDrop)
			moveInterval = minoMoveInterval / 20;  // soft drop falls 20 times faster
		else
			moveInterval = isMinoTouchingGound && minoMovesUntilLock >= 0 ? 500 : minoMoveInterval;

		// dropCurrentMino resets lastMinoMove to time, so with a positive interval this loop runs
		// at most once per update, even after a long frame.
		while (time >= lastMinoMove + moveInterval) {
			lastMinoMove += moveInterval;

			// A lock or a game over earns no soft-drop point.
			if (dropCurrentMino()) {
				continue;
			}

			if (softDrop) {
				score += 1;
			}
		}

		super.update();
	}

	/**
	 *
	 * @param keyX keyX is the key column
	 * @param keyY keyY is the row
	 * @param color the block color
	 */
	private void drawBlock(int keyX, int keyY, BlockColor color) {
		// Draws the pure colour rather than the blended copy.
		drawBlock(keyX, keyY, color, false);
	}

	/**
	 *
	 * @param keyX keyX is the key column
	 * @param keyY keyY is the row
	 * @param color the block color
	 * @param bright selects the second half of the generated colors, which are blended with the background
	 */
	private void drawBlock(int keyX, int keyY, BlockColor color, boolean bright) {
		// Columns outside 0 to 74 and negative rows are skipped before renderOrder is indexed.
		if (keyX < 0 || keyX >= 75 || keyY < 0)
			return;

		// Each board row covers frames.length / 20 frame rows.
		final int blockHeight = frames.length / playarea_visible_rows;

		keyX = renderOrder[keyX];
		// Flips the rows so that board row 39 maps to frame block 0 and row 20 to block 19; hidden
		// rows start at 20 * blockHeight, and anything past the buffer is cut off by the loop.
		keyY = (playarea_rows - 1) - keyY; // reverse rows -> -1

		// Calc LED y-coord
		for (int i = 0, fi = keyY * blockHeight; i < blockHeight; i++, fi++) {
			if (fi < 0) continue;
			if (fi >= frames.length) break;

			int val = color.ordinal();

			if (bright) val += BlockColor.values().length;

			// Bits 16 and up hold the cell's distance to the nearer top or bottom edge of its
			// block; with blockHeight 10 the values run 0, 1, 2, 3, 4, 4, 3, 2, 1, 0.
			val |= Integer.min(i, blockHeight - 1 - i) << 16;

			frames[fi][keyX] = val;
		}
	}

	/* SCORE AND NPS: */

	@Override
	protected boolean isTimeInSequence() {
		return true;
	}

	@Override
	public long getNotes() {
		// The score is reported in place of a note count.
		return score;
	}

	@Override
	public int calcPolyphony() {
		// The game plays no notes, so this and calcNps report zero.
		return 0;
	}

	@Override
	public long calcNps() {
		return 0;
	}

	@Override
	protected void generateFrames(double time) {
		// Every call repaints all frames from scratch, so both counters are set to the full
		// buffer.
		framesGeneratedIdx = frames.length - 1;
		framesGenerated = frames.length;

		// The board occupies key columns 32 to 41, with walls at 31 and 42; fieldY 20 is the first
		// visible row.
		int fieldX = 32;
		int fieldY = playarea_rows - playarea_visible_rows;

		for (var f : frames) {
			java.util.Arrays.fill(f, null);
		}

		// Draw background
		{
			// Draw side walls
			for (int y = fieldY; y < playarea_rows; y++) {
				// Walls are drawn only beside the visible rows.
				drawBlock(fieldX - 1, y, BlockColor.GRAY);
				drawBlock(fieldX + playarea_columns, y, BlockColor.GRAY);
			}
		}

		// Draw blocks
		for (int y = 0; y < playarea_rows; y++)
			for (int x = 0; x < playarea_columns; x++) {
				if (blocks[y][x] != null) {
					// After game over the whole board is drawn in the blended gray and the active
					// piece is hidden.
					if (isGameOver)
						drawBlock(fieldX + x, y, BlockColor.GRAY, true);
					else
						drawBlock(fieldX + x, y, blocks[y][x]);
				}
			}

		// Draw mino
		if (!isGameOver) {
			// Moves down until the first colliding row; the row above it is where a hard drop
			// would land, and the ghost is drawn first so the piece covers it.
			int ghostY = minoY;

			while (!collides(mino, minoX, ghostY)) ghostY++;

			// Draw ghost mino
			for (int y = 0; y < mino.height; y++)
				for (int x = 0; x < mino.width; x++)
					if (mino.get(x, y))
						drawBlock(fieldX + minoX + x, ghostY - 1 + y, mino.color, true);  // Draw ghost mino

			// Draw mino
			for (int y = 0; y < mino.height; y++)
				for (int x = 0; x < mino.width; x++)
					if (mino.get(x, y))
						drawBlock(fieldX + minoX + x, minoY + y, mino.color);
		}

		// Draw next minos
		int nextY = fieldY + 1;

		// Previews stack downward from row 21, in key columns starting at 44, with one empty row
		// below each box.
		for (var next : nextMinos) {
			for (int y = 0; y < next.height; y++)
				for (int x = 0; x < next.width; x++)
					if (next.get(x, y))
						drawBlock(fieldX + playarea_columns + 2 + x, nextY + y, next.color);

			nextY += next.height + 1;
		}

		// Draw hold mino
		if (holdMino != null) {
			// The held piece turns gray while hold is spent for the current piece; it ends at
			// column 29, leaving one empty column before the left wall.
			var color = isHoldUsed ? BlockColor.GRAY : holdMino.color;

			for (int y = 0; y < holdMino.height; y++)
				for (int x = 0; x < holdMino.width; x++)
					if (holdMino.get(x, y))
						drawBlock(fieldX - 2 - holdMino.width + x, fieldY + 1 + y, color);
		}
	}



	/*
	 * Keys
	 */

	private static class HoldKeys {
		/**
		 * These codes are compared with getExtendedKeyCode values from the key events, and each
		 * action accepts every code listed in its class.
		 */
		public static final int Key0 = KeyEvent.VK_SHIFT;
		public static final int Key1 = KeyEvent.VK_C;
		public static final int Key2 = KeyEvent.VK_NUMPAD0;
	}

	private static class MoveLeftKeys {
		public static final int Key0 = KeyEvent.VK_LEFT;
		public static final int Key1 = KeyEvent.VK_A;
		public static final int Key2 = KeyEvent.VK_NUMPAD4;
	}

	private static class RotateLeftKeys {
		public static final int Key0 = KeyEvent.VK_CONTROL;
		public static final int Key1 = KeyEvent.VK_Z;
		public static final int Key2 = KeyEvent.VK_NUMPAD3;
		public static final int Key3 = KeyEvent.VK_NUMPAD7;
	}

	private static class RotateRightKeys {
		public static final int Key0 = KeyEvent.VK_UP;
		public static final int Key1 = KeyEvent.VK_W;
		public static final int Key2 = KeyEvent.VK_X;
		public static final int Key3 = KeyEvent.VK_NUMPAD1;
		public static final int Key4 = KeyEvent.VK_NUMPAD5;
		public static final int Key5 = KeyEvent.VK_NUMPAD9;
	}

	private static class MoveRightKeys {
		public static final int Key0 = KeyEvent.VK_RIGHT;
		public static final int Key1 = KeyEvent.VK_D;
		public static final int Key2 = KeyEvent.VK_NUMPAD6;
	}

	private static class SoftDropKeys {
		public static final int Key0 = KeyEvent.VK_DOWN;
		public static final int Key1 = KeyEvent.VK_S;
		public static final int Key2 = KeyEvent.VK_NUMPAD2;
	}

	private static class HardDropKeys {
		public static final int Key0 = KeyEvent.VK_SPACE;
		public static final int Key1 = KeyEvent.VK_NUMPAD8;
	}

	/**
	 * Handles key presses.
	 * @param e the key event
	 */
	@Override
	public void onKeyPress(KeyEvent e) {
		// Presses made while the game is not running are dropped; each accepted press is marked as
		// held and also queued once for the next update.
		if (!isRunning()) return;
		synchronized (inputLock) {
			keysDown.add(e.getExtendedKeyCode());
			keysPressed.add(e.getExtendedKeyCode());
		}
	}

	/**
	 * Handles key releases.
	 * @param e the key event
	 */
	@Override
	public void onKeyRelease(KeyEvent e) {
		if (!isRunning()) return;
		synchronized (inputLock) {
			// Only the held set changes, so a queued press still fires even if its key is released
			// before the next update.
			keysDown.remove(e.getExtendedKeyCode());
		}
	}
}
