/*
 * Runs one puzzle level at a time on a 40 by 22 grid of bit-flag cells. loadLevel reads a level
 * from resource files into tileGrid and paints the static scenery into off-screen slice images.
 * Each call to update advances one frame and composes it into backBuffer. Moves, crate pushes,
 * falling crates, enemies, thrown drops and sinking mushrooms all read and write tileGrid, which
 * serves as both collision map and object index. The phase field alternates every frame: input,
 * timer, enemy and sinking logic run only when phase is 0, while pixel offsets advance on every
 * frame, so each logic step animates over two frames. Lasting changes are baked into the slices
 * with drawToSlices, and moving objects are drawn fresh each frame on top.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns all game state and drawing; init must be called once, then loadLevel, before the first
 * update.
 */
class SokobanGame {

	// ints
    final int stateEmpty = 0;
    /**
     * Named powers of two, used both as small plain numbers and as tileGrid flag and key bits;
     * each name gives only its value.
     */
    final int stateOne = 1;
    final int stateTwo = 2;
    final int stateFour = 4;
    final int stateEight = 8;
    final int stateSixteen = 16;
    final int stateThirtyTwo = 32;
    final int stateSixtyFour = 64;
    final int stateOneTwentyEight = 128;
    final int stateTwoFiftySix = 256;
    final int stateFiveTwelve = 512;
    final int stateMask1024 = 1024;
    final int stateMask2048 = 2048;
	/**
	 * Pixels per half-cell unit: a grid cell is 2*scale pixels square, the 40-cell playfield is
	 * 80*scale wide, and 22 rows plus a 6*scale status strip make 50*scale tall.
	 */
	int scale;
	/**
	 * Scale the sprites and slices were last built for; starting at 0 forces buildSprites on the
	 * first loadLevel.
	 */
	int lastScale;
	/**
	 * Number of vertical strips the static playfield picture is split into; only platform 1 can
	 * get more than one.
	 */
	int sliceCount;
	/**
	 * Indexed [column][row]. Bits as the code uses them: 1 mushroom, 2 enemy, 4 big enemy, 8 solid
	 * crate part, 16 wall, 32 exit, 64 crate on goal, 128/256 top/bottom row of a crate, 512/1024
	 * its left/right column, 2048 a cell whose content is falling or sinking, and bits from 4096
	 * up a falling crate's list index plus one. A value of 8 or more blocks the player.
	 */
	int[][] tileGrid;
	int screenWidth;
	int screenHeight;
	/**
	 * Compared with 2 to pick the sprite file letter and the title background colour.
	 */
	int numColors;
	/**
	 * Translation of the playfield inside the back buffer, recomputed each frame in update to
	 * center or follow the player.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Top-left cell of the player, who covers a 2x2 block of cells.
	 */
	int playerX;
	int playerY;
	/**
	 * Direction of the last move, one of them zero; fireDrop uses it as the throw direction.
	 */
	int moveDirX;
	int moveDirY;
	/**
	 * Player draw position in pixels, set from the cell before a move in handleInput and then
	 * advanced by scrollDx/scrollDy on each frame.
	 */
	int pixelX;
	int pixelY;
	/**
	 * Pixels per frame for the two-frame half-step animation; drawPlayer clears them on phase 1
	 * frames.
	 */
	int scrollDx;
	int scrollDy;
	/**
	 * Player sprite index: 0 down, 2 up, 4 right, 6 left, with the low bit toggled for the walk
	 * frame, and 8 after game over.
	 */
	int frameIndex;
	/**
	 * Counts logic steps with no direction key; a move resets it to 0 so the walk frame toggles on
	 * the next phase 1 frame.
	 */
	int tick;
	/**
	 * Left cell and row of the two-cell exit read from the level.
	 */
	int exitCol;
	int exitRow;
	/**
	 * Top-left cell of a crate being removed through the first push slot, animated while pushTimer
	 * counts down.
	 */
	int pushX;
	int pushY;
	/**
	 * Second push slot, used when a vertical move meets two half-crates side by side.
	 */
	int pushX2;
	int pushY2;
	/**
	 * Destination cell of the crate sliding sideways through startBoxMove.
	 */
	int boxTargetX;
	int boxTargetY;
	/**
	 * Current draw position of the sliding crate, advanced by boxStep on each frame.
	 */
	int boxPixelX;
	int boxPixelY;
	/**
	 * Pixels per frame of the slide, dir*scale, so two frames cover one 2*scale cell.
	 */
	int boxStep;
	/**
	 * The 64 flag carried by the sliding crate, kept so the crate-on-goal image and exit check
	 * follow it.
	 */
	int boxOnGoal;
	/**
	 * Frames left in the slide; starts at 3 and the slide ends when updateCrateMoves sees 1.
	 */
	int boxAnimTimer;
	/**
	 * Length of the falling-crate tables; reset to 0 only when every entry has stopped, so the
	 * indexes stored in cells stay valid while any crate falls.
	 */
	int crateCount;
	int enemyCount;
	final int dustStepCount = 4;
	final int dustTimerMax = 128;
	int bigCount;
	final int boxStepCount = 4;
	final int boxTimerMax = 128;
	/**
	 * Number of thrown drops in flight, stored in fillX..fillDirY.
	 */
	int fillCount;
	/**
	 * Mushrooms carried; each one occupies a slot in the status strip at x = (n*4+8)*scale.
	 */
	int mushroomCount;
	/**
	 * Entries in the sinking tables, reset to 0 once none is active.
	 */
	int sinkCount;
	/**
	 * Set by updateDrops when a drop lands on a moving cell; collectItems then calls startSinking
	 * at pendingX/pendingY.
	 */
	int pendingFlag;
	int pendingX;
	int pendingY;
	/**
	 * Logic steps left before time runs out; starts at 1184 and drops by one per logic step, that
	 * is every second frame.
	 */
	int timeLeft;
	/**
	 * 0 on logic frames and 1 on in-between frames; update flips it at the end of each call.
	 */
	int phase;
	/**
	 * Current level, 0 to 199; level / 50 picks the data file.
	 */
	int levelNumber;
	/**
	 * Base duration passed to vibrate and playTone; each effect uses a multiple or fraction of it.
	 */
	int frameDelay;
	
	// byte
	byte pushTimer;
	/**
	 * Frame countdown for the second push slot, paired with pushX2/pushY2.
	 */
	byte pushTimer2;
	
	// boolean
	boolean levelComplete;
	/**
	 * Makes the rest of the current update return early once a goal crate reaches the exit.
	 */
	boolean levelFinished;
	/**
	 * Set when the player touches an enemy or crate, or time runs out; update returns its
	 * negation.
	 */
	boolean gameOver;
	
	// Effects
	Effects effects;
	
	// String
	String spriteSuffix;
	
	// Random
	Random random;
	
	// int arrays
	int[] crateXs;
	/**
	 * Cell positions of up to 20 falling crates, indexed 0..crateCount-1.
	 */
	int[] crateYs;
	/**
	 * Pixel draw positions of the falling crates, advanced by scale per frame in
	 * drawPushAnimation.
	 */
	int[] crateDrawX;
	int[] crateDrawY;
	int[] spareXs;
	int[] spareYs;
	/**
	 * 64 or 0 per falling crate, copied from its top-left cell when it starts to fall.
	 */
	int[] crateOnGoal;
	/**
	 * 1 while a crate is still falling, 0 once it has landed or been taken over by a push or
	 * slide.
	 */
	int[] crateMoving;
	/**
	 * Top-left cells of up to 11 small enemies, each covering 2x2 cells flagged with 2.
	 */
	int[] enemyCols;
	int[] enemyRows;
	/**
	 * 4 walking; 3 down to 1 the crushed sequence, then 0 and no longer drawn; above 4 a countdown
	 * set by dropEnemy that freezes the enemy until it returns to 4.
	 */
	int[] enemyState;
	int[] enemyDrawX;
	int[] enemyDrawY;
	/**
	 * Pixels per frame of the current horizontal step, dir*scale or 0.
	 */
	int[] enemyStep;
	/**
	 * Top-left cells of up to 10 big enemies, each covering 2x2 cells flagged with 4; their states
	 * follow the same scheme as enemyState.
	 */
	int[] bigCols;
	int[] bigRows;
	int[] bigEnemyState;
	int[] bigDrawX;
	int[] bigDrawY;
	/**
	 * Per-frame pixel step of each big enemy; at most one of X and Y is nonzero.
	 */
	int[] bigStepX;
	int[] bigStepY;
	/**
	 * Up to 10 thrown drops: current cell and direction, each direction -1, 0 or 1.
	 */
	int[] fillX;
	int[] fillY;
	int[] fillDirX;
	int[] fillDirY;
	/**
	 * Up to 20 mushrooms sinking down a column, with a pixel Y advanced by scale per frame.
	 */
	int[] sinkX;
	int[] sinkY;
	int[] sinkDrawY;
	int[] sinkActive;
	
	// Images
	Image backBuffer = null;
	/**
	 * Whole sprite sheet, loaded per scale and colour mode and cut into the images below.
	 */
	Image spriteSheet = null;
	Image holeImage;
	Image floorImage;
	Image mushroomImage = null;
	Image wallImage;
	Image goalImage;
	Image crateOnGoalImage = null;
	Image dotImage = null;
	Image titleImage = null;
	/**
	 * Static playfield strips, each 80*scale/sliceCount wide and 50*scale tall; their top 6*scale
	 * rows form the status strip.
	 */
	Image[] bufferSlices;
	/**
	 * Player frames indexed as in frameIndex.
	 */
	Image[] playerFrames = new Image[9];
	Image[] enemyFrames = new Image[9];
	/**
	 * Frames 0 to 10 for walking and dying, and 11 to 12 for the frozen animation.
	 */
	Image[] bigEnemyFrames = new Image[13];
	/**
	 * Frame 0 is the resting crate; frames 1 to 4 play while a push removes one.
	 */
	Image[] crateFrames = new Image[5];
	
	// Graphics
	Graphics backGraphics = null;
	/**
	 * One Graphics per slice, used by drawToSlices to paint static content.
	 */
	Graphics[] sliceGraphics;

    /**
     * Allocates the grid and the fixed-size object tables and seeds the random generator from the
     * clock.
     */
    SokobanGame() {
    	this.scale = 2;
    	this.lastScale = 0;
    	this.tileGrid = new int[40][22];
    	this.crateXs = new int[20];
     	this.crateYs = new int[20];
     	this.crateDrawX = new int[20];
     	this.crateDrawY = new int[20];
     	this.spareXs = new int[20];
     	this.spareYs = new int[20];
     	this.crateOnGoal = new int[20];
     	this.crateMoving = new int[20];
     	this.enemyCols = new int[11];
     	this.enemyRows = new int[11];
     	this.enemyState = new int[11];
     	this.enemyDrawX = new int[11];
     	this.enemyDrawY = new int[11];
     	this.enemyStep = new int[11];
     	this.bigCols = new int[10];
     	this.bigRows = new int[10];
     	this.bigEnemyState = new int[10];
     	this.bigDrawX = new int[10];
     	this.bigDrawY = new int[10];
     	this.bigStepX = new int[10];
     	this.bigStepY = new int[10];
     	this.fillX = new int[10];
     	this.fillY = new int[10];
     	this.fillDirX = new int[10];
     	this.fillDirY = new int[10];
     	this.sinkX = new int[20];
     	this.sinkY = new int[20];
     	this.sinkDrawY = new int[20];
     	this.sinkActive = new int[20];
     	this.random = new Random(System.currentTimeMillis());
    }

    /**
     * Sets the screen geometry and picks the effects handler; must run before loadLevel, which
     * calls methods on effects.
     */
    void init(int width, int height, int numColors) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.numColors = numColors;
        // width rounded up to a multiple of 8
        this.backBuffer = Image.createImage((this.screenWidth + 7) / 8 * 8, this.screenHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        try {
            // Platforms 1 and 2 get a platform-specific Effects subclass loaded by name; any other
            // platform uses the base class.
            switch(Midlet.platform) {
                case stateOne:
                    this.effects = (Effects)Class.forName("SiemensEffects").newInstance();
                    break;
                case stateTwo:
                    this.effects = (Effects)Class.forName("NokiaEffects").newInstance();
                    break;
                default:
                    this.effects = new Effects();
            }
        } catch (Exception ex) {   
        }

        // Ensures update starts counting levels from 0.
        this.levelNumber = stateEmpty;
    }

    /**
     * Cuts every sprite out of the sheet for the current scale and recreates the slice images;
     * loadLevel calls it only when the scale changes.
     */
    void buildSprites() {
        this.backGraphics.setColor(stateEmpty);
        this.backGraphics.fillRect(stateEmpty, stateEmpty, this.screenWidth, this.screenHeight);
        if (Midlet.platform == stateOne) {
            // Splits the playfield so each strip stays near 16384 pixels: at scale 3,
            // 240*150/16384 = 2, giving 3 strips each 80 by 150; at scale 2 this gives 1.
            this.sliceCount = 80 * this.scale * 50 * this.scale / 16384 + 1;
        } else {
            this.sliceCount = stateOne;
        }

        switch(this.scale) {
            case 1:
                this.spriteSuffix = "S";
                break;
            case 2:
                this.spriteSuffix = "M";
                break;
            case 3:
                this.spriteSuffix = "L";
                break;
            case 4:
                this.spriteSuffix = "X";
        }

        // Builds the file suffix, e.g. scale 2 with numColors other than 2 gives "_MC.png".
        this.spriteSuffix = "_" + this.spriteSuffix + (this.numColors == stateTwo ? "M" : "C") + ".png";
        this.bufferSlices = new Image[this.sliceCount];
        this.sliceGraphics = new Graphics[this.sliceCount];

        int index;
        for(index = stateEmpty; index < this.sliceCount; ++index) {
            // Integer division sets the strip width, 80*scale/sliceCount.
            this.bufferSlices[index] = Image.createImage(80 * this.scale / this.sliceCount, 50 * this.scale);
            this.sliceGraphics[index] = this.bufferSlices[index].getGraphics();
            this.sliceGraphics[index].setColor(stateEmpty);
            // Blacks out the status strip at the top of each slice.
            this.sliceGraphics[index].fillRect(stateEmpty, stateEmpty, 80 * this.scale / this.sliceCount, 6 * this.scale);
        }

        try {
            this.spriteSheet = Image.createImage("/graphics" + this.spriteSuffix);
        } catch (IOException ex) {
        }

        // sprite sheet cells are 4*scale wide with a 1 pixel gap
        int cell = 4 * this.scale + 1;

        for(index = stateEmpty; index < 9; ++index) {
            this.playerFrames[index] = Image.createImage(4 * this.scale, 4 * this.scale);
            // Player frames come from sheet row 0, columns 0 to 8.
            this.playerFrames[index].getGraphics().drawImage(this.spriteSheet, -index * cell, 0 * cell, stateEmpty);
        }

        for(index = stateEmpty; index < 5; ++index) {
            this.crateFrames[index] = Image.createImage(4 * this.scale, 4 * this.scale);
            // Crate frames come from row 3, columns 0 to 4; row 3 then holds crate-on-goal, title
            // and floor at columns 5, 6 and 7.
            this.crateFrames[index].getGraphics().drawImage(this.spriteSheet, -index * cell, -3 * cell, stateEmpty);
        }

        this.crateOnGoalImage = Image.createImage(4 * this.scale, 4 * this.scale);
        this.crateOnGoalImage.getGraphics().drawImage(this.spriteSheet, -5 * cell, -3 * cell, stateEmpty);
        this.titleImage = Image.createImage(4 * this.scale, 4 * this.scale);
        this.titleImage.getGraphics().drawImage(this.spriteSheet, -6 * cell, -3 * cell, stateEmpty);
        this.floorImage = Image.createImage(4 * this.scale, 4 * this.scale);
        this.floorImage.getGraphics().drawImage(this.spriteSheet, -7 * cell, -3 * cell, stateEmpty);
        
        // Big enemy frames 0 to 10 come from row 1.
        for(index = stateEmpty; index < 11; ++index) {
            this.bigEnemyFrames[index] = Image.createImage(4 * this.scale, 4 * this.scale);
            this.bigEnemyFrames[index].getGraphics().drawImage(this.spriteSheet, -index * cell, -1 * cell, stateEmpty);
        }

        // Big enemy frames 11 and 12 come from row 2, columns 9 and 10, beyond the nine small
        // enemy frames on that row.
        for(index = 9; index < 11; ++index) {
            this.bigEnemyFrames[index + stateTwo] = Image.createImage(4 * this.scale, 4 * this.scale);
            this.bigEnemyFrames[index + stateTwo].getGraphics().drawImage(this.spriteSheet, -index * cell, -2 * cell, stateEmpty);
        }

        for(index = stateEmpty; index < 9; ++index) {
            this.enemyFrames[index] = Image.createImage(4 * this.scale, 4 * this.scale);
            this.enemyFrames[index].getGraphics().drawImage(this.spriteSheet, -index * cell, -2 * cell, stateEmpty);
        }

        // The single-cell images (2*scale square) come from row 4, columns 0 to 4.
        this.wallImage = Image.createImage(2 * this.scale, 2 * this.scale);
        this.wallImage.getGraphics().drawImage(this.spriteSheet, 0 * cell, -4 * cell, stateEmpty);
        this.goalImage = Image.createImage(2 * this.scale, 2 * this.scale);
        this.goalImage.getGraphics().drawImage(this.spriteSheet, -1 * cell, -4 * cell, stateEmpty);
        this.mushroomImage = Image.createImage(2 * this.scale, 2 * this.scale);
        this.mushroomImage.getGraphics().drawImage(this.spriteSheet, -2 * cell, -4 * cell, stateEmpty);
        this.dotImage = Image.createImage(2 * this.scale, 2 * this.scale);
        this.dotImage.getGraphics().drawImage(this.spriteSheet, -3 * cell, -4 * cell, stateEmpty);
        this.holeImage = Image.createImage(2 * this.scale, 2 * this.scale);
        this.holeImage.getGraphics().drawImage(this.spriteSheet, -4 * cell, -4 * cell, stateEmpty);
    }

    /**
     * Resets the back buffer translation to the origin, fills it white when numColors is 2 and
     * black otherwise, then centers the intro image.
     */
    void drawTitle() {
        try {
            this.backGraphics.translate(-this.backGraphics.getTranslateX(), -this.backGraphics.getTranslateY());
            if (this.numColors == stateTwo) {
                this.backGraphics.setColor(16777215);
            } else {
                this.backGraphics.setColor(stateEmpty);
            }

            this.backGraphics.fillRect(stateEmpty, stateEmpty, this.screenWidth, this.screenHeight);
            String suffix = this.numColors == stateTwo ? "M" : "C";
            Image intro = Image.createImage("/intro_" + suffix + ".png");
            this.backGraphics.drawImage(intro, (this.screenWidth - intro.getWidth()) / stateTwo, (this.screenHeight - intro.getHeight()) / stateTwo, stateEmpty);
        } catch (IOException ex) {   
        }
    }

    /**
     * Resets all per-level state, reads settings, rebuilds sprites when the scale changed, then
     * paints the status strip, border, walls and objects into the slices while filling tileGrid.
     */
    void loadLevel(int level) {
        ResourceReader reader = new ResourceReader();
        byte[] buf1 = new byte[1];
        byte[] buf2 = new byte[1];
        Runtime runtime = Runtime.getRuntime();
        // Asks for garbage collection before loading new sprites and level data.
        runtime.gc();
        this.levelNumber = level;
        this.playerX = this.playerY = stateOne;
        this.scrollDx = this.scrollDy = this.moveDirX = this.moveDirY = stateEmpty;
        crateCount = fillCount = sinkCount = enemyCount = bigCount = mushroomCount = stateEmpty;
        this.tick = stateOne;
        this.frameIndex = this.pendingFlag = stateEmpty;
        this.pushTimer = this.pushTimer2 = 0;
        // Full time; the status bar draws one dot per 32 units, 74 dots here.
        this.timeLeft = 1184;
        this.levelComplete = this.levelFinished = this.gameOver = false;
        this.phase = stateEmpty;
        int settings = SaveData.getSettings();
        // Settings bits 4 and 8 select the scale: settings & 12 = 8 gives 8 >> 2 = 2, plus 2 makes
        // scale 4.
        this.scale = ((settings & 12) >> stateTwo) + stateTwo;
        this.effects.setSoundEnabled((settings & 64) > 0);
        this.effects.setVibraEnabled((settings & 32) > 0);
        this.effects.setLight((settings & 16) > 0);
        // buildSprites recreates the slices, so the sprites and slices always match the grid
        // spacing.
        if (this.lastScale != this.scale) {
            this.buildSprites();
            this.lastScale = this.scale;
        }

        int index;
        // Paints ten empty mushroom slots in the status strip; y -2*scale plus the 6*scale shift
        // in drawToSlices puts them at 4*scale.
        for(index = stateEmpty; index < 10; ++index) {
            this.drawToSlices(this.holeImage, (index * 4 + 8) * this.scale, -2 * this.scale);
        }

        // One time dot every 2*scale pixels from x = 6*scale; drawTimeBar later covers them with
        // holes.
        for(index = stateEmpty; index < this.timeLeft / 8; index += 2) {
            this.drawToSlices(this.dotImage, (index + 6) * this.scale, -5 * this.scale);
        }

        this.drawToSlices(this.titleImage, 1 * this.scale, -6 * this.scale);

        // Rows 0 and 21 become wall cells across all 40 columns.
        for(index = stateEmpty; index < 40; ++index) {
        	this.tileGrid[index][21] = stateSixteen;
            this.tileGrid[index][stateEmpty] = stateSixteen;
            
            this.drawTile(this.wallImage, index, stateEmpty);
            this.drawTile(this.wallImage, index, 21);
        }

        // Columns 0 and 39 become wall cells down all 22 rows.
        for(index = stateEmpty; index < 22; ++index) {
        	this.tileGrid[39][index] = stateSixteen;
            this.tileGrid[stateEmpty][index] = stateSixteen;
            this.drawTile(this.wallImage, stateEmpty, index);
            this.drawTile(this.wallImage, 39, index);
        }

        // Each level has two bytes in the index file, combined low byte first.
        reader.open("/indexes.dat");
        reader.read(buf1, level * 2, 1);
        reader.read(buf2, 0, 1);
        reader.close();
        // E.g. bytes 0x34 and 0x01 give 52 + 256 = 308.
        int levelOffset = (buf1[0] & 0xff) + 256 * (buf2[0] & 0xff);
        // Fifty levels per data file: level 120 reads levels2.dat.
        reader.open("/levels" + String.valueOf(level / 50) + ".dat");
        int bit = 1;
        reader.read(buf1, levelOffset, 1);

        // wall bitmap: one bit per 2x2 block
        for(int y = stateEmpty; y < 10; ++y) {
            for(int x = stateEmpty; x < 19; ++x) {
                int cellValue;
                if ((buf1[0] & bit) != 0) {
                    cellValue = stateSixteen;
                    this.drawTile(this.wallImage, x * 2 + 1, y * 2 + 1);
                    this.drawTile(this.wallImage, x * 2 + 2, y * 2 + 1);
                    this.drawTile(this.wallImage, x * 2 + 1, y * 2 + 2);
                    this.drawTile(this.wallImage, x * 2 + 2, y * 2 + 2);
                } else {
                    cellValue = stateEmpty;
                    // One floor image covers all four cells because it is 4*scale square.
                    this.drawTile(this.floorImage, x * 2 + 1, y * 2 + 1);
                }

                this.tileGrid[x * 2 + 2][y * 2 + 2] = cellValue;
                this.tileGrid[x * 2 + 2][y * 2 + 1] = cellValue;
                this.tileGrid[x * 2 + 1][y * 2 + 2] = cellValue;
                this.tileGrid[x * 2 + 1][y * 2 + 1] = cellValue;
                bit <<= 1;
                // After eight blocks the mask wraps back to 1 and the next byte is read.
                if (bit == 256) {
                    bit = 1;
                    reader.read(buf1, 0, 1);
                }
            }
        }

        // object lists: 0 walls, 1 big enemies, 2 enemies, 3 mushrooms, 4 crates
        for (int kind = 0; kind < 5; kind++) {
            reader.read(buf1, 0, 1);
            int count = buf1[0] & 255;
            for (int item = 0; item < count; item++) {
                reader.read(buf1, 0, 1);
                int tileX = buf1[0] & 255;
                reader.read(buf1, 0, 1);
                // E.g. a raw row byte of 130 gives (130 - 120) / 2 + 1 = 6.
                int tileY = ((buf1[0] & 255) - 120) / 2 + 1;
                
                switch (kind) {
                case 0:
                	this.tileGrid[tileX][tileY] = stateSixteen;
                    this.drawTile(this.wallImage, tileX, tileY);
                    break;
                case 1:
                    // Big enemies occupy 2x2 cells flagged 4 and start in the walking state 4.
                    this.tileGrid[tileX + 1][tileY + 1] = stateFour;
                    this.tileGrid[tileX][tileY + 1] = stateFour;
                    this.tileGrid[tileX + 1][tileY] = stateFour;
                    this.tileGrid[tileX][tileY] = stateFour;
                	
                    this.bigCols[this.bigCount] = tileX;
                    this.bigRows[this.bigCount] = tileY;
                    // Pixel position is cell * 2 * scale, the same spacing drawTile uses.
                    this.bigDrawX[this.bigCount] = tileX * stateTwo * this.scale;
                    this.bigDrawY[this.bigCount] = tileY * stateTwo * this.scale;
                    this.bigEnemyState[this.bigCount++] = stateFour;
                    break;
                case 2:
                    this.tileGrid[tileX + 1][tileY + 1] = stateTwo;
                    this.tileGrid[tileX][tileY + 1] = stateTwo;
                    this.tileGrid[tileX + 1][tileY] = stateTwo;
                    this.tileGrid[tileX][tileY] = stateTwo;
                	
                    this.enemyCols[this.enemyCount] = tileX;
                    this.enemyRows[this.enemyCount] = tileY;
                    this.enemyDrawX[this.enemyCount] = tileX * stateTwo * this.scale;
                    this.enemyDrawY[this.enemyCount] = tileY * stateTwo * this.scale;
                    this.enemyState[this.enemyCount++] = stateFour;
                    break;
                case 3:
                	this.tileGrid[tileX][tileY] = stateOne;
                    this.drawTile(this.mushroomImage, tileX, tileY);
                    break;
                case 4:
                	// The four crate cells combine bits: 648 = 8+128+512 top-left, 1160 =
                	// 8+128+1024 top-right, 776 = 8+256+512 bottom-left, 1288 = 8+256+1024
                	// bottom-right.
                	this.tileGrid[tileX][tileY] = 648;
                    this.tileGrid[tileX + 1][tileY] = 1160;
                    this.tileGrid[tileX][tileY + 1] = 776;
                    this.tileGrid[tileX + 1][tileY + 1] = 1288;
                    this.drawTile(this.crateFrames[0], tileX, tileY);
                    break;
                default:
                    break;
                }
            }
        }

        // single entries: 5 crate on goal, 6 level exit
        for (int kind = 5; kind < 7; kind++) {
            reader.read(buf1, 0, 1);
            byte column = buf1[0];
            reader.read(buf1, 0, 1);
            int rawRow = buf1[0] & 255;
            int row;
            if (rawRow == 107) {
                row = 21;
            } else {
                row = (rawRow - 120) / 2 + 1;
            }

            switch (kind) {
            case 5:
            	// Same four crate values plus 64 (712 = 648+64), which marks the crate that can
            	// finish the level.
            	this.tileGrid[column][row] = 712;
                this.tileGrid[column + 1][row] = 1224;
                this.tileGrid[column][row + 1] = 840;
                this.tileGrid[column + 1][row + 1] = 1352;
                this.drawTile(this.crateOnGoalImage, column, row);
                break;
            case 6:
            	// The exit is two cells of flag 32; checkLevelExit fires when a goal crate's
            	// top-left sits at exitCol with its bottom row just above exitRow.
            	this.tileGrid[column][row] = stateThirtyTwo;
                this.tileGrid[column + 1][row] = stateThirtyTwo;
                this.drawTile(this.goalImage, column, row);
                this.drawTile(this.goalImage, column + 1, row);
                this.exitCol = column;
                this.exitRow = row;
                break;
            default:
                break;
            }
        }

        reader.close();
        runtime.gc();
    }

    /**
     * Converts a cell position to pixels and paints the image into the slices.
     */
    void drawTile(Image img, int x, int y) {
        this.drawToSlices(img, x * 2 * this.scale, y * 2 * this.scale);
    }

    /**
     * Paints into every slice shifted by that slice's left edge and down 6*scale past the status
     * strip, so an image crossing a strip boundary appears in both. At scale 3 with 80-wide
     * slices, x = 100 lands at 100, 20 and -60, and only slice 1 shows it.
     */
    void drawToSlices(Image img, int x, int y) {
        for(int slice = 0; slice < this.sliceCount; ++slice) {
            this.sliceGraphics[slice].drawImage(img, x - 80 * this.scale / this.sliceCount * slice, y + 6 * this.scale, stateEmpty);
        }

    }

    /**
     * Starts removing the crate whose top-left is (x,y), unless it carries the goal flag 64 or
     * slot one is busy. Its cells become walls so nothing enters during the animation, and the
     * floor image erases it from the slices.
     */
    void startPushOne(int x, int y) {
        if (this.pushTimer == 0 && (this.tileGrid[x][y] & 64) == 0) {
            this.effects.vibrate(this.frameDelay * 4);
            this.effects.playTone(440, this.frameDelay);
            this.drawToSlices(this.floorImage, x * 2 * this.scale, y * 2 * this.scale);
            // A crate still in the falling list has its index plus one in the high bits; stopping
            // that entry keeps updateCrateMoves from rewriting these cells.
            int crate = (this.tileGrid[x][y] >> 12) - 1;
            if (crate >= 0) {
                this.crateMoving[crate] = stateEmpty;
            }

            this.tileGrid[x + 1][y + 1] = stateSixteen;
            this.tileGrid[x + 1][y] = stateSixteen;
            this.tileGrid[x][y + 1] = stateSixteen;
            this.tileGrid[x][y] = stateSixteen;
            
            this.pushX = x;
            this.pushY = y;
            // pushTimer 5 is counted down by drawing: 4, 3, 2, 1 show crate frames 1 to 4, and the
            // logic frame that sees 1 empties the cells before the next draw.
            this.pushTimer = 5;
        }

    }

    /**
     * Same as startPushOne but uses the second slot, so two crates can be removed at once.
     */
    void startPushTwo(int x, int y) {
        if (this.pushTimer2 == 0 && (this.tileGrid[x][y] & 64) == 0) {
            this.effects.vibrate(this.frameDelay * 4);
            this.effects.playTone(440, this.frameDelay);
            this.drawToSlices(this.floorImage, x * 2 * this.scale, y * 2 * this.scale);
            int crate = (this.tileGrid[x][y] >> 12) - 1;
            if (crate >= 0) {
                this.crateMoving[crate] = stateEmpty;
            }

            this.tileGrid[x + 1][y + 1] = stateSixteen;
            this.tileGrid[x + 1][y] = stateSixteen;
            this.tileGrid[x][y + 1] = stateSixteen;
            this.tileGrid[x][y] = stateSixteen;
            this.pushX2 = x;
            this.pushY2 = y;
            this.pushTimer2 = 5;
        }

    }

    /**
     * Empties a removed crate's 2x2 block, then lets what rested on it react: mushrooms in the row
     * above sink, and crates two rows above may fall.
     */
    void clearCellBlock(int x, int y) {
        this.tileGrid[x + 1][y + 1] = stateEmpty;
        this.tileGrid[x + 1][y] = stateEmpty;
        this.tileGrid[x][y + 1] = stateEmpty;
        this.tileGrid[x][y] = stateEmpty;
        if (y > 2) {
            int above = this.tileGrid[x][y - 2];
            int aboveRight = this.tileGrid[x + 1][y - 2];
            this.startSinking(x, y - 1);
            this.startSinking(x + 1, y - 1);
            // 520 = left half of a crate, 1032 = right half
            if ((above & 0x208) == 520) {
                this.tryAddFall(x, y - 2);
            } else {
                if ((above & 0x408) == 1032) {
                    this.tryAddFall(x - 1, y - 2);
                }

                if ((aboveRight & 0x208) == 520) {
                    this.tryAddFall(x + 1, y - 2);
                }
            }
        }

    }

    /**
     * Slides the crate at (x,y) one cell sideways. Its tileGrid entry moves at once so collisions
     * see the new place, while the picture is erased here and drawn moving for three frames by
     * drawPushAnimation.
     */
    void startBoxMove(int x, int y, int dir) {
        int cell = this.tileGrid[x][y];
        int crate = (cell >> 12) - 1;
        if (crate >= 0) {
            this.crateMoving[crate] = stateEmpty;
        }

        int onGoal = cell & 64;
        this.boxTargetX = x + dir;
        this.boxTargetY = y;
        this.boxPixelX = x * 2 * this.scale;
        this.boxPixelY = y * 2 * this.scale;
        this.boxStep = dir * this.scale;
        this.boxOnGoal = onGoal;
        this.boxAnimTimer = 3;
        this.drawToSlices(this.floorImage, this.boxPixelX, this.boxPixelY);
        
        // The old block must be cleared before writing the new one: when sliding one cell the two
        // blocks share a column, and clearing afterwards would wipe it.
        this.tileGrid[x + 1][y + 1] = stateEmpty;
        this.tileGrid[x][y + 1] = stateEmpty;
        this.tileGrid[x + 1][y] = stateEmpty;
        this.tileGrid[x][y] = stateEmpty;
        
        // New values come without the index bits or 2048, so the slid crate is no longer tied to a
        // falling-list entry.
        this.tileGrid[x + dir][y] = 0x288 | onGoal;
        this.tileGrid[x + dir + 1][y] = 0x488 | onGoal;
        this.tileGrid[x + dir][y + 1] = 0x308 | onGoal;
        this.tileGrid[x + dir + 1][y + 1] = 0x508 | onGoal;
    }

    /**
     * A crate falls only when both cells under its bottom row, at y+2, are below 8: empty,
     * mushroom or enemy.
     */
    void tryAddFall(int x, int y) {
        if (this.tileGrid[x][y + 2] < 8 && this.tileGrid[x + 1][y + 2] < 8) {
            this.addFallingCrate(x, y);
        }

    }

    /**
     * Appends the crate at (x,y) to the falling list, sinks mushrooms on top of it, erases its
     * static picture, and marks 2048 so the recursion below does not add it twice.
     */
    void addFallingCrate(int x, int y) {
        this.crateXs[this.crateCount] = x;
        this.crateYs[this.crateCount] = y;
        this.crateDrawX[this.crateCount] = x * 2 * this.scale;
        this.crateDrawY[this.crateCount] = y * 2 * this.scale;
        this.crateOnGoal[this.crateCount] = this.tileGrid[x][y] & stateSixtyFour;
        this.crateMoving[this.crateCount++] = stateOne;
        this.startSinking(x, y - 1);
        this.startSinking(x + 1, y - 1);
        this.drawToSlices(this.floorImage, x * 2 * this.scale, y * 2 * this.scale);
        this.tileGrid[x][y] |= stateMask2048;
        if (y >= stateTwo) {
            // crates resting on this one fall too
            for(int column = x - 1; column <= x + 1; ++column) {
                // Mask 2696 = 2048+512+128+8 equals 648 only for the top-left cell of a crate not
                // already marked falling; this checks the crates that could rest on this one.
                if ((this.tileGrid[column][y - 2] & 2696) == 648) {
                    this.addFallingCrate(column, y - 2);
                }
            }
        }

    }

    /**
     * Finishes the level when a goal crate's top-left is at exitCol and its bottom row sits
     * directly above the exit row.
     */
    void checkLevelExit(int x, int y) {
        if (x == this.exitCol && y + 2 == this.exitRow) {
            this.levelComplete = true;
            this.levelFinished = true;
        }

    }

    /**
     * One logic step of crate motion: finishes push removals whose timer has reached 1, ends a
     * slide, then moves every falling crate down one cell.
     */
    void updateCrateMoves() {
        if (this.pushTimer == 1) {
            this.pushTimer = 0;
            this.clearCellBlock(this.pushX, this.pushY);
        }

        if (this.pushTimer2 == 1) {
            this.pushTimer2 = 0;
            this.clearCellBlock(this.pushX2, this.pushY2);
        }

        if (this.boxAnimTimer == 1) {
            this.boxAnimTimer = stateEmpty;
            if (this.boxOnGoal == 0) {
                // The slid crate is baked into the slices at its final position, which is
                // boxPixelX after two steps of dir*scale.
                this.drawToSlices(this.crateFrames[0], this.boxPixelX, this.boxPixelY);
            } else {
                this.drawToSlices(this.crateOnGoalImage, this.boxPixelX, this.boxPixelY);
                this.checkLevelExit(this.boxTargetX, this.boxTargetY);
            }

            // A crate slid over a gap starts falling.
            this.tryAddFall(this.boxTargetX, this.boxTargetY);
        }

        boolean allSettled = true;
        boolean vibrated = false;

        for(int crate = 0; crate < this.crateCount; ++crate) {
            if (this.crateMoving[crate] != 0) {
                allSettled = false;
                int x = this.crateXs[crate];
                int y = this.crateYs[crate];
                int onGoal = this.crateOnGoal[crate];
                // Moves the crate one row down when both cells below are passable; its picture
                // advances scale pixels per frame, so two frames cover the 2*scale cell.
                if (this.tileGrid[x][y + 2] < 8 && this.tileGrid[x + 1][y + 2] < 8) {
                    this.tileGrid[x + 1][y + 1] = stateEmpty;
                    this.tileGrid[x][y + 1] = stateEmpty;
                    this.tileGrid[x + 1][y] = stateEmpty;
                    this.tileGrid[x][y] = stateEmpty;
                    
                    // top left cell keeps the crate index in the high bits
                    this.tileGrid[x][y + 1] = 648 | onGoal | stateMask2048 | crate + stateOne << 12;
                    this.tileGrid[x + 1][y + 1] = 1160 | onGoal | stateMask2048;
                    this.tileGrid[x][y + 2] = 776 | onGoal;
                    this.tileGrid[x + 1][y + 2] = 1288 | onGoal;
                    this.crateYs[crate]++;
                } else {
                    // Landing rewrites the top row without 2048 and index bits.
                    this.tileGrid[x][y] = 648 | onGoal;
                    this.tileGrid[x + 1][y] = 1160 | onGoal;
                    // One vibration and tone per step, however many crates land together.
                    if (!vibrated) {
                        vibrated = true;
                        this.effects.vibrate(this.frameDelay);
                        this.effects.playTone(440, this.frameDelay);
                    }

                    this.crateMoving[crate] = stateEmpty;
                    if (this.crateOnGoal[crate] == 0) {
                        this.drawToSlices(this.crateFrames[0], this.crateDrawX[crate], this.crateDrawY[crate]);
                    } else {
                        this.drawToSlices(this.crateOnGoalImage, this.crateDrawX[crate], this.crateDrawY[crate]);
                        this.checkLevelExit(this.crateXs[crate], this.crateYs[crate]);
                    }
                }
            }
        }

        if (allSettled) {
            this.crateCount = stateEmpty;
        }

    }

    /**
     * Moves the player one cell left or right, sliding a crate that fills exactly the player's two
     * rows if the column past it is clear, and otherwise removing that crate.
     */
    void moveHorizontal(int dir) {
        this.moveDirX = dir;
        this.moveDirY = stateEmpty;
        this.tick = stateEmpty;
        // The player is two cells wide, so the leading column is playerX-1 going left and
        // playerX+2 going right.
        int check = dir == -1 ? -1 : 2;
        int front = this.tileGrid[this.playerX + check][this.playerY];
        int frontBelow = this.tileGrid[this.playerX + check][this.playerY + 1];
        // Bits 8|128 in the upper cell and 8|256 in the lower one mean a crate whose rows match
        // the player's rows.
        if ((front & 0x88) == 136 && (frontBelow & 0x108) == 264) {
            // The column past a two-wide crate: -3 going left, +4 going right.
            int beyond = dir == -1 ? -3 : 4;
            int beyondCell = this.tileGrid[this.playerX + beyond][this.playerY];
            int beyondBelow = this.tileGrid[this.playerX + beyond][this.playerY + 1];
            
            // The crate slides only into empty or mushroom cells (values 0 or 1).
            if (beyondCell <= 1 && beyondBelow <= 1) {
                this.startBoxMove(playerX + dir * 2, this.playerY, dir);
                
                this.playerX += dir;
                this.scrollDx = dir * this.scale;
                int above = this.tileGrid[this.playerX][this.playerY - 1];
                int aboveRight = this.tileGrid[this.playerX + 1][this.playerY - 1];
                
                // Two bottom halves above the player's new cells mean a crate resting there, which
                // may now fall.
                if ((above & 0x108) == 264 && (aboveRight & 0x108) == 264) {
                    this.tryAddFall(this.playerX, this.playerY - 2);
                }

                this.startSinking(this.playerX, this.playerY - 1);
                this.startSinking(this.playerX + 1, this.playerY - 1);
            } else {
                this.startPushOne(this.playerX + dir * 2, this.playerY);
            }
        } else if (front < 8 && frontBelow < 8) {
            this.playerX += dir;
            this.scrollDx = dir * this.scale;
        }

    }

    /**
     * Moves the player one cell up or down; crates are never pushed vertically, and a crate met
     * below or offset to either side is removed instead.
     */
    void moveVertical(int dir) {
        this.moveDirX = stateEmpty;
        this.moveDirY = dir;
        this.tick = stateEmpty;
        int check = dir == -1 ? -1 : 2;
        int front = this.tileGrid[this.playerX][this.playerY + check];
        int frontRight = this.tileGrid[this.playerX + 1][this.playerY + check];
        if (front < 8 && frontRight < 8) {
            this.playerY += dir;
            this.scrollDy = dir * this.scale;
        } else if (dir == 1 && (front & 0x208) == 520) {
            this.startPushOne(this.playerX, this.playerY + 2);
        } else {
            // A right half under the left column belongs to a crate starting one cell to the left;
            // a left half under the right column belongs to one starting one cell to the right.
            if ((front & 0x408) == 1032) {
                this.startPushOne(this.playerX - 1, this.playerY + 2 * dir);
            }

            if ((frontRight & 0x208) == 520) {
                this.startPushTwo(this.playerX + 1, this.playerY + 2 * dir);
            }
        }

    }

    /**
     * Picks up mushrooms under the player's four cells, checks for deadly contact and applies a
     * pending sink.
     */
    void collectItems() {
        int topLeft = this.tileGrid[this.playerX][this.playerY];
        // Only an exact 1 counts, so a sinking mushroom, which also carries 2048, is not
        // collected.
        if (topLeft == 1) {
            this.collectMushroom(this.playerX, this.playerY);
        }

        int topRight = this.tileGrid[this.playerX + 1][this.playerY];
        if (topRight == stateOne) {
            this.collectMushroom(this.playerX + 1, this.playerY);
        }

        int bottomLeft = this.tileGrid[this.playerX][this.playerY + stateOne];
        if (bottomLeft == stateOne) {
            this.collectMushroom(this.playerX, this.playerY + stateOne);
        }

        int bottomRight = this.tileGrid[this.playerX + stateOne][this.playerY + stateOne];
        if (bottomRight == stateOne) {
            this.collectMushroom(this.playerX + stateOne, this.playerY + stateOne);
        }

        // touching an enemy, big enemy or crate ends the game
        if (((topLeft | topRight | bottomLeft | bottomRight) & 0xe) > 0) {
            this.effects.vibrate(this.frameDelay * 8);
            this.effects.playTone(440, this.frameDelay * 8);
            this.gameOver = true;
        }

        if (this.pendingFlag > 0) {
            this.startSinking(this.pendingX, this.pendingY);
            this.pendingFlag = stateEmpty;
        }

    }

    /**
     * One logic step for small enemies: a walking enemy under a crate starts dying, otherwise it
     * tries a one-cell horizontal step.
     */
    void updateEnemies() {
        for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
            if (this.enemyState[enemy] == 6) {
                this.effects.playTone(3520, this.frameDelay / 4);
            }

            if (this.enemyState[enemy] == 4) {
                int col = this.enemyCols[enemy];
                int row = this.enemyRows[enemy];
                // A solid value in the enemy's top row means a crate has come down on it.
                if (this.tileGrid[col][row] >= 8 || this.tileGrid[col + 1][row] >= 8) {
                    this.effects.playTone(1760, this.frameDelay);
                    this.enemyState[enemy] = 3;
                    
                    // Keeping only bit 1 removes the enemy while leaving any mushroom in those
                    // cells.
                    this.tileGrid[col][row] &= stateOne;
                    this.tileGrid[col + 1][row] &= stateOne;
                    this.tileGrid[col][row + 1] &= stateOne;
                    this.tileGrid[col + 1][row + 1] &= stateOne;
                } else {
                    int dir;
                    // Half the time it heads toward the player; otherwise nextInt() % 2 gives -1,
                    // 0 or 1 because the remainder keeps the sign of the dividend.
                    if (this.random.nextInt() % 2 == 0) {
                        dir = this.enemyCols[enemy] > this.playerX ? -1 : 1;
                    } else {
                        dir = this.random.nextInt() % 2;
                    }

                    int check = dir == -1 ? -1 : 2;
                    // A zero direction, or anything but empty or mushroom in the leading column,
                    // leaves it standing.
                    if (dir == 0 || this.tileGrid[col + check][row] > 1 || this.tileGrid[col + check][row + 1] > 1) {
                        this.enemyStep[enemy] = stateEmpty;
                    } else {
                        this.tileGrid[col][row] &= stateOne;
                        this.tileGrid[col + 1][row] &= stateOne;
                        this.tileGrid[col][row + 1] &= stateOne;
                        this.tileGrid[col + 1][row + 1] &= stateOne;
                        // Drawing restarts from the old cell and moves dir*scale per frame,
                        // reaching the new cell after two frames.
                        this.enemyDrawX[enemy] = col * stateTwo * this.scale;
                        this.enemyStep[enemy] = dir * this.scale;
                        col += dir;
                        this.enemyCols[enemy] = col;
                        this.tileGrid[col][row] |= stateTwo;
                        this.tileGrid[col + 1][row] |= stateTwo;
                        this.tileGrid[col][row + 1] |= stateTwo;
                        this.tileGrid[col + 1][row + 1] |= stateTwo;
                    }
                }
            }
        }

    }

    /**
     * Same as updateEnemies for big enemies, but each step picks the horizontal or vertical axis
     * at random.
     */
    void updateBigEnemies() {
        for(int big = 0; big < this.bigCount; ++big) {
            if (this.bigEnemyState[big] == 6) {
                this.effects.playTone(2349, this.frameDelay / 4);
            }

            if (this.bigEnemyState[big] == 4) {
                int col = this.bigCols[big];
                int row = this.bigRows[big];
                if (this.tileGrid[col][row] >= 8 || this.tileGrid[col + 1][row] >= 8) {
                    this.effects.playTone(578, this.frameDelay);
                    this.bigEnemyState[big] = 3;
                    
                    this.tileGrid[col][row] &= stateOne;
                    this.tileGrid[col + 1][row] &= stateOne;
                    this.tileGrid[col][row + 1] &= stateOne;
                    this.tileGrid[col + 1][row + 1] &= stateOne;
                } else {
                    int dirY;
                    int dirX;
                    // nextInt() > 0 chooses the horizontal axis in about half of the steps.
                    if (this.random.nextInt() > 0) {
						dirY = 0;
						if (this.random.nextInt() % 2 == 0) {
							dirX = this.bigCols[big] > this.playerX ? -1 : 1;
						} else {
							dirX = this.random.nextInt() % 2;
						}

						int check = dirX == -1 ? -1 : 2;
						if (dirX != 0 && (this.tileGrid[col + check][row] > 1
								|| this.tileGrid[col + check][row + 1] > 1)) {
							dirX = 0;
						}
					} else {
						dirX = 0;
						if (this.random.nextInt() % 2 == 0) {
							dirY = this.bigRows[big] > this.playerY ? -1 : 1;
						} else {
							dirY = this.random.nextInt() % 2;
						}

						int check = dirY == -1 ? -1 : 2;
						if (dirY != 0 && (this.tileGrid[col][row + check] > 1
								|| this.tileGrid[col + 1][row + check] > 1)) {
							dirY = 0;
						}
					}

                    if (dirX == 0 && dirY == 0) {
                        this.bigStepY[big] = stateEmpty;
                        this.bigStepX[big] = stateEmpty;
                    } else {
                        this.tileGrid[col][row] &= stateOne;
                        this.tileGrid[col + 1][row] &= stateOne;
                        this.tileGrid[col][row + 1] &= stateOne;
                        this.tileGrid[col + 1][row + 1] &= stateOne;
                        this.bigDrawX[big] = col * stateTwo * this.scale;
                        this.bigDrawY[big] = row * stateTwo * this.scale;
                        this.bigStepX[big] = dirX * this.scale;
                        this.bigStepY[big] = dirY * this.scale;
                        col += dirX;
                        row += dirY;
                        this.bigCols[big] = col;
                        this.bigRows[big] = row;
                        this.tileGrid[col][row] |= stateFour;
                        this.tileGrid[col + 1][row] |= stateFour;
                        this.tileGrid[col][row + 1] |= stateFour;
                        this.tileGrid[col + 1][row + 1] |= stateFour;
                    }
                }
            }
        }

    }

    /**
     * Removes a mushroom from the grid and slices, shows it in the next status slot and lets a
     * mushroom resting on it sink.
     */
    void collectMushroom(int x, int y) {
        this.effects.playTone(3136, this.frameDelay / 4);
        this.tileGrid[x][y] = stateEmpty;
        this.drawToSlices(this.holeImage, x * 2 * this.scale, y * 2 * this.scale);
        this.drawToSlices(this.mushroomImage, (this.mushroomCount * 4 + 8) * this.scale, -2 * this.scale);
        this.mushroomCount++;
        this.startSinking(x, y - 1);
    }

    /**
     * Throws a carried mushroom from the player's top-left cell in the last move direction. The
     * count is decremented first so the hole covers the last filled slot: 3 carried means slot 2
     * at x = 16*scale is cleared.
     */
    void fireDrop(int dirX, int dirY) {
        --this.mushroomCount;
        this.effects.playTone(3520, this.frameDelay / 4);
        this.fillX[this.fillCount] = this.playerX;
        this.fillY[this.fillCount] = this.playerY;
        this.fillDirX[this.fillCount] = dirX;
        this.fillDirY[this.fillCount++] = dirY;
        this.drawToSlices(this.holeImage, (this.mushroomCount * 4 + 8) * this.scale, -2 * this.scale);
    }

    /**
     * Finds the enemy whose 2x2 block contains (x,y) and sets state 132, which drawEnemies counts
     * down by one per frame until it returns to walking.
     */
    void dropEnemy(int x, int y) {
        this.effects.playTone(3520, this.frameDelay / 4);

        int enemy;
        for(enemy = 0; enemy < this.enemyCount && (x != this.enemyCols[enemy] && x != this.enemyCols[enemy] + 1 || y != this.enemyRows[enemy] && y != this.enemyRows[enemy] + 1); ++enemy) {
            ;
        }

        this.enemyState[enemy] = 132;
    }

    void dropBigEnemy(int x, int y) {
    	   this.effects.playTone(2349, this.frameDelay / 4);

           int big;
           for(big = 0; big < this.bigCount && (x != this.bigCols[big] && x != this.bigCols[big] + 1 || y != this.bigRows[big] && y != this.bigRows[big] + 1); ++big) {
               ;
           }

           this.bigEnemyState[big] = 132;
    }

    /**
     * Removes a drop by copying the last entry into its slot; the caller steps its index back by
     * one when it is above 0.
     */
    void removeDrop(int drop) {
        if (--this.fillCount > 0) {
            this.fillX[drop] = this.fillX[this.fillCount];
            this.fillY[drop] = this.fillY[this.fillCount];
            this.fillDirX[drop] = this.fillDirX[this.fillCount];
            this.fillDirY[drop] = this.fillDirY[this.fillCount];
        }

    }

    /**
     * Moves every drop one cell per frame, in both phases. A drop entering a cell of exactly 2 or
     * 4 hits that enemy. A sideways drop turns to falling when blocked. An upward drop turns down
     * at a solid cell. A falling drop becomes a mushroom when it meets a solid cell or another
     * mushroom.
     */
    void updateDrops() {
        for(int drop = 0; drop < this.fillCount; ++drop) {
            int cell = this.tileGrid[this.fillX[drop]][this.fillY[drop]];
            if (cell == 2) {
                this.dropEnemy(this.fillX[drop], this.fillY[drop]);
                this.removeDrop(drop);
                if (drop > 0) {
                    --drop;
                }
            } else if (cell == 4) {
                this.dropBigEnemy(this.fillX[drop], this.fillY[drop]);
                this.removeDrop(drop);
                if (drop > 0) {
                    --drop;
                }
            } else {
                int dirX = this.fillDirX[drop];
                int dirY = this.fillDirY[drop];
                if (dirX != 0) {
                    int next = this.tileGrid[this.fillX[drop] + dirX][this.fillY[drop]];
                    // Sideways travel continues while the next cell is passable and holds no
                    // mushroom.
                    if (next < 8 && (next & stateOne) <= 0) {
                        this.fillX[drop] += dirX;
                        continue;
                    }

                    // blocked sideways: start falling
                    this.fillDirX[drop] = stateEmpty;
                    dirY = 1;
                    this.fillDirY[drop] = stateOne;
                }

                if (dirY != 0) {
                    int next = this.tileGrid[this.fillX[drop]][this.fillY[drop] + dirY];
                    if (dirY < 0 && next >= 8) {
                        this.fillDirY[drop] = stateOne;
                    } else if (dirY > 0 && (next >= 8 || next == stateOne)) {
                        // Landing on something still moving is deferred: collectItems starts the
                        // new mushroom sinking instead of painting it here.
                        if ((next & stateMask2048) > 0) {
                            this.pendingFlag = stateOne;
                            this.pendingX = this.fillX[drop];
                            this.pendingY = this.fillY[drop];
                        } else {
                            this.drawToSlices(this.mushroomImage, this.fillX[drop] * 2 * this.scale,
                            		this.fillY[drop] * 2 * this.scale);
                        }

                        this.tileGrid[this.fillX[drop]][this.fillY[drop]] |= stateOne;
                        this.removeDrop(drop);
                        if (drop > 0) {
                            --drop;
                        }
                    } else {
                        this.fillY[drop] += dirY;
                    }
                }
            }
        }

    }

    /**
     * Starts the mushroom at (x,y) sinking and recurses upward, so a whole stack starts at once.
     * Entries are added bottom first, and updateSinking relies on that order.
     */
    void startSinking(int x, int y) {
        if ((this.tileGrid[x][y] & stateOne) > 0) {
            this.sinkX[this.sinkCount] = x;
            this.sinkY[this.sinkCount] = y;
            this.sinkDrawY[this.sinkCount] = y * 2 * this.scale;
            this.sinkActive[this.sinkCount++] = stateOne;
            this.drawToSlices(this.holeImage, x * 2 * this.scale, y * 2 * this.scale);
            this.tileGrid[x][y] |= stateMask2048;
            this.startSinking(x, y - 1);
        }

    }

    /**
     * Moves each active sinking mushroom down one cell per logic step while the cell below is
     * empty apart from enemy bits; otherwise it stops and is painted into the slices.
     */
    void updateSinking() {
        boolean allSettled = true;

        for(int sink = 0; sink < this.sinkCount; ++sink) {
            if (this.sinkActive[sink] != 0) {
                allSettled = false;
                int x = this.sinkX[sink];
                int y = this.sinkY[sink];
                // Mask 0xfff9 ignores bits 2 and 4, so a mushroom can sink into a cell an enemy
                // stands in.
                if ((this.tileGrid[x][y + 1] & 0xfff9) == 0) {
                    this.sinkY[sink]++;
                    // Moves bits 1 and 2048 down a row; processing bottom entries first frees each
                    // cell before the entry above tests it.
                    this.tileGrid[x][y] &= 0xf7fe;
                    this.tileGrid[x][y + 1] |= 0x801;
                } else {
                    this.sinkActive[sink] = 0;
                    this.drawToSlices(this.mushroomImage, x * stateTwo * this.scale, y * stateTwo * this.scale);
                    
                    // Clearing 2048 turns it back into a collectable mushroom of value 1.
                    this.tileGrid[x][y] &= 0xf7ff;
                }
            }
        }

        if (allSettled) {
            this.sinkCount = stateEmpty;
        }

    }

    /**
     * Drops are drawn at their cells; sinking mushrooms advance scale pixels per frame, one cell
     * per two frames.
     */
    void drawDrops() {
        for(int drop = 0; drop < this.fillCount; ++drop) {
            this.backGraphics.drawImage(this.mushroomImage, this.fillX[drop] * stateTwo * this.scale, this.fillY[drop] * stateTwo * this.scale, stateEmpty);
        }

        for(int sink = 0; sink < this.sinkCount; ++sink) {
            if (this.sinkActive[sink] > 0) {
                this.sinkDrawY[sink] += this.scale;
                this.backGraphics.drawImage(this.mushroomImage, this.sinkX[sink] * stateTwo * this.scale, this.sinkDrawY[sink], stateEmpty);
            }
        }

    }

    /**
     * Walking enemies use frames 0 to 3: 0 or 1 moving right, 2 or 3 left, and a random pair when
     * standing, with phase as the low bit. Crushed enemies show frames 6, 7 and 8 as the state
     * counts 3 to 1. Frozen enemies alternate frames 4 and 5 every 8 frames.
     */
    void drawEnemies() {
        for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
            int state;
            if ((state = this.enemyState[enemy]) > 0) {
                int frame;
                if (state == 4) {
                    int step = this.enemyStep[enemy];
                    this.enemyDrawX[enemy] += step;
                    if (step == 0) {
                        if (this.random.nextInt() > 0) {
                            frame = this.phase;
                        } else {
                            frame = stateTwo + this.phase;
                        }
                    } else if (step > 0) {
                        frame = this.phase;
                    } else {
                        frame = stateTwo + this.phase;
                    }
                } else if (state < 4) {
                    // The post-decrement also advances the countdown, so state 3 gives frame 6 and
                    // the enemy vanishes after frame 8.
                    frame = 9 - this.enemyState[enemy]--;
                } else {
                    frame = (this.enemyState[enemy]-- >> 3 & stateOne) + stateFour;
                }

                this.backGraphics.drawImage(this.enemyFrames[frame], this.enemyDrawX[enemy], this.enemyDrawY[enemy], stateEmpty);
            }
        }

    }

    /**
     * Walking big enemies use frames 0 to 7, a direction base of 0 down, 2 up, 4 right or 6 left
     * plus phase; dying uses 8 to 10 and frozen alternates 11 and 12.
     */
    void drawBigEnemies() {
        for(int big = 0; big < this.bigCount; ++big) {
            int state;
            if ((state = this.bigEnemyState[big]) > 0) {
                int frame;
                if (state == 4) {
                    int stepX = this.bigStepX[big];
                    int stepY = this.bigStepY[big];
                    int direction;
                    if (stepX < 0) {
                        direction = 6;
                    } else if (stepX > 0) {
                        direction = 4;
                    } else if (stepY < 0) {
                        direction = stateTwo;
                    } else {
                        direction = 0;
                    }

                    this.bigDrawX[big] += stepX;
                    this.bigDrawY[big] += stepY;
                    if (stepX == 0 && stepY == 0) {
                        if (this.random.nextInt() > 0) {
                            frame = 0;
                        } else {
                            frame = stateOne;
                        }
                    } else {
                        frame = direction + this.phase;
                    }
                } else if (state < 4) {
                    frame = 11 - this.bigEnemyState[big]--;
                } else {
                    frame = (this.bigEnemyState[big]-- >> 3 & stateOne) + 11;
                }

                this.backGraphics.drawImage(this.bigEnemyFrames[frame], this.bigDrawX[big], this.bigDrawY[big], stateEmpty);
            }
        }

    }

    /**
     * Plays the per-frame crate animations: push removal frames, the sideways slide and falling
     * crates.
     */
    void drawPushAnimation() {
        if (this.pushTimer > 0) {
            --this.pushTimer;
            // After the decrement the timer is 4 to 1, so the frame index stays within 1 to 4.
            this.backGraphics.drawImage(this.crateFrames[5 - this.pushTimer], this.pushX * stateTwo * this.scale, this.pushY * stateTwo * this.scale, stateEmpty);
        }

        if (this.pushTimer2 > 0) {
            --this.pushTimer2;
            this.backGraphics.drawImage(this.crateFrames[5 - this.pushTimer2], this.pushX2 * stateTwo * this.scale, this.pushY2 * stateTwo * this.scale, stateEmpty);
        }

        if (this.boxAnimTimer > 0) {
            --this.boxAnimTimer;
            this.boxPixelX += this.boxStep;
            this.backGraphics.drawImage(this.boxOnGoal == 0 ? this.crateFrames[0] : this.crateOnGoalImage, this.boxPixelX, this.boxPixelY, stateEmpty);
        }

        for(int crate = 0; crate < this.crateCount; ++crate) {
            if (this.crateMoving[crate] != 0) {
                this.crateDrawY[crate] += this.scale;
                this.backGraphics.drawImage(this.crateOnGoal[crate] > 0 ? this.crateOnGoalImage : this.crateFrames[0], this.crateDrawX[crate], this.crateDrawY[crate], stateEmpty);
            }
        }

    }

    /**
     * One logic step of input; key bits are 16 fire, 1 left, 2 right, 4 up and 8 down, and only
     * the first set direction in that order is used.
     */
    void handleInput(int keys) {
        // Pixel position is taken before the move, so scrolling starts from the old cell: at scale
        // 2 moving right from column 10, pixelX goes 40, 42, 44.
        this.pixelX = this.playerX * stateTwo * this.scale;
        this.pixelY = this.playerY * stateTwo * this.scale;
        // Fire is handled before the move, so a throw uses the direction of the previous move.
        if ((keys & stateSixteen) == stateSixteen && this.mushroomCount > 0) {
            this.fireDrop(this.moveDirX, this.moveDirY);
        }

        if ((keys & stateOne) == stateOne) {
            this.moveHorizontal(-1);
            this.frameIndex = 6;
        } else if ((keys & stateTwo) == stateTwo) {
            this.moveHorizontal(1);
            this.frameIndex = 4;
        } else if ((keys & stateFour) == stateFour) {
            this.moveVertical(-1);
            this.frameIndex = stateTwo;
        } else if ((keys & stateEight) == stateEight) {
            this.moveVertical(1);
            this.frameIndex = 0;
        } else {
            ++this.tick;
        }

    }

    /**
     * On phase 1 frames the walk frame toggles when tick is a multiple of 8, so every step toggles
     * while idle steps toggle every 8.
     */
    void drawPlayer() {
        if (this.phase == 1 && this.tick % stateEight == 0) {
            this.frameIndex ^= 1;
        }

        if (this.gameOver) {
            this.frameIndex = stateEight;
        }

        this.backGraphics.drawImage(this.playerFrames[this.frameIndex], this.pixelX, this.pixelY, stateEmpty);
        if (this.phase == 1) {
            // The half-step is over after the second frame, so pixelX stays on the new cell.
            this.scrollDx = this.scrollDy = stateEmpty;
        }

    }

    /**
     * Runs out on the 1184th logic step; the level is marked complete together with game over.
     */
    void updateTimer() {
        if (--this.timeLeft == 0) {
            this.levelComplete = this.gameOver = true;
        }

    }

    /**
     * Covers the time dot at the current position: at scale 2, timeLeft 1152 gives 1152*2/16 + 12
     * = 156, the dot drawn for index 72.
     */
    void drawTimeBar() {
        this.drawToSlices(this.holeImage, this.timeLeft * this.scale / 16 + 6 * this.scale, -5 * this.scale);
    }

    /**
     * Advances one frame: loads the next level if needed, runs logic on phase 0 frames and drops
     * every frame, places the camera and draws. Returns false when the game is over or past the
     * last level.
     */
    public boolean update(int keys) {
        if (this.levelComplete) {
            ++this.levelNumber;
            if (this.levelNumber >= 200) {
                return false;
            }

            this.loadLevel(this.levelNumber);
        }

        if (this.phase == 0) {
            this.updateCrateMoves();
            if (this.levelFinished) {
                // A goal crate reaching the exit ends this frame without drawing; the next call
                // loads the following level.
                return !this.gameOver;
            }

            this.handleInput(keys);
        }

        this.updateDrops();
        if (this.phase == 0) {
            this.updateTimer();
            this.updateEnemies();
            this.updateBigEnemies();
            this.collectItems();
            this.updateSinking();
        }

        this.pixelX += this.scrollDx;
        this.pixelY += this.scrollDy;
        // A playfield narrower than the screen is centered; a wider one follows the player and is
        // clamped so no gap shows. E.g. width 176, scale 3, pixelX 210: 88 - 210 - 6 = -128, and
        // -128 + 240 < 176 moves it to -64.
        if (80 * this.scale <= this.screenWidth) {
            this.offsetX = (this.screenWidth - 80 * this.scale) / stateTwo;
        } else {
            this.offsetX = this.screenWidth / stateTwo - this.pixelX - stateTwo * this.scale;
            if (this.offsetX + 80 * this.scale < this.screenWidth) {
                this.offsetX = this.screenWidth - 80 * this.scale;
            }

            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
        }

        if (50 * this.scale <= this.screenHeight) {
            this.offsetY = (this.screenHeight - 50 * this.scale) / 2;
        } else {
            // The 8*scale term is half the player's 4*scale height plus the 6*scale status strip.
            this.offsetY = this.screenHeight / 2 - this.pixelY - stateEight * this.scale;
            if (this.offsetY > 0) {
                this.offsetY = 0;
            }

            if (this.offsetY + 50 * this.scale < this.screenHeight) {
                this.offsetY = this.screenHeight - 50 * this.scale;
            }
        }

        // Grid row 0 is placed 6*scale below the top, and the slices are drawn 6*scale higher so
        // their status strip shows above the grid.
        this.backGraphics.translate(this.offsetX - this.backGraphics.getTranslateX(), this.offsetY - this.backGraphics.getTranslateY() + 6 * this.scale);

        for(int slice = 0; slice < this.sliceCount; ++slice) {
            this.backGraphics.drawImage(this.bufferSlices[slice], 80 * this.scale / this.sliceCount * slice, -6 * this.scale, stateEmpty);
        }

        // Moving objects are drawn over the slices in this order, so later ones cover earlier
        // ones.
        this.drawDrops();
        this.drawPlayer();
        this.drawEnemies();
        this.drawBigEnemies();
        this.drawPushAnimation();
        // The time bar is painted into the slices and shows from the next frame.
        this.drawTimeBar();
        this.phase ^= 1;
        return !this.gameOver;
    }
}
