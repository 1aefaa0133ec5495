/*
 * Runs one frame of a state-driven game screen on each timer call: run reads the canvas's state
 * number, draws into its graphics through the GameScreen static helpers, may switch state, and
 * then calls flushGraphics. State 0 plays an intro and hands over to the menu in state 4, which
 * also leads to help (3) and credits (5). State 2 is a block-selection map; choosing a block runs
 * a collapse animation in state 8 and then play in state 10. When play ends with one block left,
 * progress goes into blockDone, and either the map returns or completeLevel starts the dragon
 * flight in state 1. The fields frame and blockImage are shared by several states, so each state
 * resets or reuses them.
 */
package sandeep.rz2.jumpingjack;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * A TimerTask, so run executes on whatever Timer schedules it. Almost all game state lives in the
 * GameScreen passed in; this class keeps only the intro counter, the marker image, level progress
 * and the target tables.
 */
final class RenderTask
	extends TimerTask
{

	/**
	 * The screen that every helper call reads and writes: state, tick counter, selection, menus,
	 * sprites and the off-screen graphics all come from here.
	 */
	private final GameScreen canvas;
	/**
	 * Multipurpose counter. State 0 counts intro passes down from 20, states 3 and 5 use it as the
	 * page index 0 to 2, and state 8 overwrites it with cell values and sprite frames while
	 * scanning the grid.
	 */
	private int frame;
	/**
	 * Loaded from /b.png for the intro and replaced by /marker.png when the intro ends, so the
	 * bonus spots on the map use the second image. It stays null if loading fails.
	 */
	private Image blockImage;
	/**
	 * Paired with bonusY by index to give five spots. State 2 draws them from index level upward,
	 * so level 0 shows all five and level 5 shows none.
	 */
	private int[] bonusX;
	private int[] bonusY;
	/**
	 * Set from the level at construction and from selected / 3 when a block is chosen, and raised
	 * by one in completeLevel.
	 */
	private int stage;
	/**
	 * Paired with yTargets to give 19 map points. Level L owns indices 3L to 3L+2, and index 18 is
	 * the extra fourth block of level 5.
	 */
	int[] xTargets;
	int[] yTargets;
	/**
	 * One finished flag per block of the current level, indexed by the block's position within the
	 * level. It has three entries, or four on level 5, where slot 3 stands for block 18.
	 */
	private boolean[] blockDone;

	/**
	 * Reads the level once to size blockDone and to preselect that level's first block. The intro
	 * countdown starts at 20.
	 */
	public RenderTask( GameScreen canvas )
	{
		this.canvas = canvas;

		xTargets = new int[] { 67, 118, 90, 30, 31, 39, 52, 62, 90, 167, 141, 120, 96, 86, 96, 188, 174, 159, 166 };

		yTargets = new int[] { 44, 42, 73, 138, 171, 204, 247, 267, 234, 222, 226, 200, 161, 141, 122, 97, 102, 108, 138 };

		bonusX = new int[] { 18, 46, 126, 82, 154 };
		bonusY = new int[] { 144, 240, 195, 115, 90 };
		
		// Level 5 has blocks 15, 16, 17 and 18, so it needs a fourth flag.
		if( GameScreen.getLevel( canvas ) == 5 )
		{
			blockDone = new boolean[4];
		}
		else
		{
			blockDone = new boolean[3];
		}

		stage = GameScreen.getLevel( canvas );

		// The first block of level L has index 3L; at level 2 the selection becomes 6.
		GameScreen.setSelected( canvas, GameScreen.getLevel( canvas ) * 3 );
		// The first intro tick in state 0 draws the block column 20 times over.
		frame = 20;
		try
		{
			blockImage = Image.createImage( "/b.png" );
		}
		catch( IOException e )
		{
			// A failed load is only printed; blockImage stays null until the intro swaps in
			// /marker.png.
			e.printStackTrace();
		}
	}

	/**
	 * Called once per timer tick. Keys come from GameScreen.getKeyState, and most interactive
	 * states clear it after reading, so one press acts on one tick only.
	 */
	public final void run()
	{

		// The returned bits are not used here; every state reads input through
		// GameScreen.getKeyState instead.
		canvas.getKeyStates();

		switch( GameScreen.getState( canvas ) )
		{
			// Intro timeline, measured by the tick counter that is advanced at the top of every
			// run. Before tick 40 the column is drawn over a centred background. From 40 to 70 the
			// column is drawn without redrawing the background. Tick 71 sets phase 0, and ticks 72
			// to 99 show the background and menu. After that the intro hands over to the menu.
			case 0 :

				GameScreen.nextTick( canvas );

				if( GameScreen.getTicks( canvas ) < 40 )
				{
					GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, Graphics.HCENTER
						| Graphics.VCENTER );

					// The outer loop only repeats the same eight draws, and frame drops by one
					// each tick. The first tick therefore paints the column 20 times, the next 19
					// times, and from the twenty-first tick on it paints nothing.
					for( int i = frame; i > 0; i-- )
					{
						for( int l = 0; l < 8; l++ )
						{
							// Eight images stacked 20 pixels apart, with tops at y 80, 100, up to
							// 220, horizontally centred.
							GameScreen.getGraphics( canvas ).drawImage( blockImage, GameScreen.screenWidth / 2, ( l * 20 ) + 80,
								Graphics.HCENTER | Graphics.TOP );
						}
					}
					frame--;
				}
				else

					if( GameScreen.getTicks( canvas ) >= 40 && GameScreen.getTicks( canvas ) <= 70 )
					{
						for( int l = 0; l < 8; l++ )
						{
							GameScreen.getGraphics( canvas ).drawImage( blockImage, GameScreen.screenWidth / 2, ( l * 20 ) + 80,
								Graphics.HCENTER | Graphics.TOP );
						}
					}
					else if( GameScreen.getTicks( canvas ) == 71 )
					{
						GameScreen.setPhase( canvas, 0 );
					} 					
					else if( GameScreen.getTicks( canvas ) > 71 && GameScreen.getTicks( canvas ) < 100 )
					{
						// From here the background is anchored at the top-left corner, while the
						// intro above centres it on the screen.
						GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );
						GameScreen.paintMenu( canvas );
					}
					else
					{
						try
						{
							// From now on blockImage is the marker drawn at the bonus spots in
							// state 2. A failure here keeps whatever image was loaded before.
							blockImage = Image.createImage( "/marker.png" );
						}
						catch( IOException e )
						{
							e.printStackTrace();
						}

						// State 4 grows the tick counter from 0 up to the screen width to animate
						// its stripes, so the counter must start at 0 there.
						GameScreen.setTicks( canvas, 0 );
						frame = 0;
						// Language 0 and 1 pick their own item sets; any other value falls through
						// to the third set.
						if( GameScreen.language == 0 )
						{
							GameScreen.setMenuItems( canvas, GameScreen.getJapaneseItems( canvas ) );
						}
						else if( GameScreen.language == 1 )
						{
							GameScreen.setMenuItems( canvas, GameScreen.getChineseItems( canvas ) );
						}
						else
						{
							GameScreen.setMenuItems( canvas, GameScreen.getRussianItems( canvas ) );
						}
						GameScreen.setMenuSelection( canvas, 0 );
						GameScreen.setState( canvas, 4 );
						// Drops any key still pending so that it does not act on the menu's first
						// tick.
						GameScreen.setKeyState( canvas, 0 );
					}

				break;

			// Dragon flight after a finished level. One shared sprite is moved to each dragon's
			// coordinates in turn, stepped one frame and painted. Each dragon moves right by 5
			// plus GameScreen.randomInt(3) per tick. Because nextFrame runs once per dragon, three
			// dragons advance the sprite animation three frames per tick.
			case 1 :

				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );

				for( int i = 0; i < GameScreen.getDragonX( canvas ).length; i++ )
				{
					GameScreen.getDragonX( canvas )[i] += ( 5 + GameScreen.randomInt( 3 ) );
					GameScreen.getDragon( canvas ).setPosition( GameScreen.getDragonX( canvas )[i], GameScreen.getDragonY( canvas )[i] );
					GameScreen.getDragon( canvas ).nextFrame();
					GameScreen.getDragon( canvas ).paint( GameScreen.getGraphics( canvas ) );
				}

				// Index 2 must exist, so the dragon arrays need at least three entries; completeLevel
				// sizes them from blockDone, which has three or four. The state changes once the
				// third dragon reaches the right edge.
				if( GameScreen.getDragonX( canvas )[2] >= GameScreen.screenWidth )
				{
					// Moves the selection on with selectNext and returns to the map with the tick
					// counter reset.
					GameScreen.selectNext( canvas );
					GameScreen.setTicks( canvas, 0 );
					GameScreen.setPhase( canvas, 2 );
					GameScreen.setState( canvas, 2 );

				}
				
				break;

			// Block-selection map. Each tick it starts the music if needed, draws the soft-key
			// labels, eases the pointer, draws bonus spots and finished markers, and then acts on
			// the key state.
			case 2 :			
				
				if( GameScreen.getVolume( canvas ) > 0 )
				{
					// Checking for Player.STARTED keeps the loop from restarting music that is
					// already playing on every tick.
					if( GameScreen.players[0].getState() != Player.STARTED )
					{
						try{					
							GameScreen.players[0].start();
						}catch(Exception e)
						{
							System.out.println("exx:"+e);
							e.printStackTrace();
						}	
					}				
				}
			
				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );
				
				GameScreen.getGraphics( canvas ).setFont( GameScreen.getTextFont( canvas ) );
				GameScreen.getGraphics( canvas ).setColor( 0x00000000 );

				// The label row is placed at screenHeight - fontHeight - 3, so the height is
				// refreshed from the current text font each tick.
				GameScreen.setFontHeight( GameScreen.getTextFont( canvas ).getHeight() );
				if( GameScreen.language == 0 )
				{
					GameScreen.setCharWidth( GameScreen.getTextFont( canvas ).charWidth('\u958B') );
					// The right label is right-aligned by estimating its width as character count
					// times the sample width, less a 5 pixel margin. With a 240 pixel screen and a
					// sample width of 12, a two-character label starts at x = 240 - 24 - 5 = 211.
					GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth - ( "??".length() * GameScreen.getCharWidth() ) - 5,
						GameScreen.screenHeight - GameScreen.getFontHeight() - 3, Graphics.LEFT | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "??", 15, GameScreen.screenHeight - GameScreen.getFontHeight() - 3,
						Graphics.LEFT | Graphics.TOP );
				}
				else if( GameScreen.language == 1 )
				{
					GameScreen.setCharWidth( GameScreen.getTextFont( canvas ).charWidth('\u5F00') );
					GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth - ( "??".length() * GameScreen.getCharWidth() ) - 5,
						GameScreen.screenHeight - GameScreen.getFontHeight() - 3, Graphics.LEFT | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "??", 15, GameScreen.screenHeight - GameScreen.getFontHeight() - 3,
						Graphics.LEFT | Graphics.TOP );
				}
				else
				{
					// The Latin 'C' serves as the width sample for the Cyrillic labels. "СТАРТ" is
					// estimated as 5 times that width.
					GameScreen.setCharWidth( GameScreen.getTextFont( canvas ).charWidth('C') );
					GameScreen.getGraphics( canvas ).drawString( "СТАРТ", GameScreen.screenWidth - ( "СТАРТ".length() * GameScreen.getCharWidth() ) - 5,
						GameScreen.screenHeight - GameScreen.getFontHeight() - 3, Graphics.LEFT | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "МЕНЮ", 15, GameScreen.screenHeight - GameScreen.getFontHeight() - 3,
						Graphics.LEFT | Graphics.TOP );
				}

				// ease the pointer toward the selected block
				int x = ( GameScreen.getPointer( canvas ).getX() );
				// Each tick the pointer closes a third of the gap plus one pixel. The plus one
				// keeps a small gap closing, and the step never exceeds the gap, so it never
				// overshoots. For example, from x 100 toward 60 it goes 86, 77, 71, 67, 64, 62,
				// 61, 60.
				int xt = xTargets[GameScreen.getSelected( canvas )] - 7;
				if( x < xt )
				{
					x += ( xt - x ) / 3 + 1;
				}
				else if( x > xt )
				{
					x -= ( x - xt ) / 3 + 1;
				}
				
				int y = ( GameScreen.getPointer( canvas ).getY() );
				// Same easing on y. The 40 pixel offset puts the pointer higher than the target
				// point, and the 7 pixel offset on x shifts it left.
				int yt = yTargets[GameScreen.getSelected( canvas )] - 40;
				if( y < yt )
				{
					y += ( yt - y ) / 3 + 1;
				}
				else if( y > yt )
				{
					y -= ( y - yt ) / 3 + 1;
				}
				
				GameScreen.getPointer( canvas ).setPosition( x, y );
				
				GameScreen.getPointer( canvas ).paint( GameScreen.getGraphics( canvas ) );
				GameScreen.getPointer( canvas ).nextFrame();
				GameScreen.getPointer( canvas ).paint( GameScreen.getGraphics( canvas ) );

				// Bonus spots start at the current level's index; at level 2, spots 2, 3 and 4 are
				// drawn.
				for( int l = GameScreen.getLevel( canvas ); l < bonusX.length; l++ )
				{
					GameScreen.getGraphics( canvas ).drawImage( blockImage, bonusX[l], bonusY[l], 0 );
				}

				// Every block of earlier levels counts as finished, so at level 2 markers go on
				// targets 0 to 5.
				for( int l = 0; l < GameScreen.getLevel( canvas ) * 3; l++ )
				{
					GameScreen.getDoneMarker( canvas ).setPosition( xTargets[l] - 8, yTargets[l] - 16 );
					GameScreen.getDoneMarker( canvas ).paint( GameScreen.getGraphics( canvas ) );
				}

				// Finished blocks of the current level are marked at index level * 3 + l. At level
				// 1, a set blockDone[2] puts a marker on target 5.
				for( int l = 0; l < 3; l++ )
				{
					if( blockDone[l] )
					{
						GameScreen.getDoneMarker( canvas )
							.setPosition( xTargets[l + GameScreen.getLevel( canvas ) * 3] - 8, yTargets[l + GameScreen.getLevel( canvas ) * 3] - 16 );
						GameScreen.getDoneMarker( canvas ).paint( GameScreen.getGraphics( canvas ) );
					}
				}

				// -6 is the left soft key, -7 the right one
				if( GameScreen.getKeyState( canvas ) == -6 )
				{
					// Left soft key returns to the menu. The item set, selection, phase and tick
					// counter are reset so that state 4 replays its stripe animation from zero.
					canvas.menuOffset = 0;
					GameScreen.setMenuSelection( canvas, 0 );
					if( GameScreen.language == 0 )
					{
						GameScreen.setMenuItems( canvas, GameScreen.getJapaneseItems( canvas ) );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.setMenuItems( canvas, GameScreen.getChineseItems( canvas ) );
					}
					else
					{
						GameScreen.setMenuItems( canvas, GameScreen.getRussianItems( canvas ) );
					}
					GameScreen.setPhase( canvas, 0 );
					GameScreen.setTicks( canvas, 0 );
					GameScreen.setState( canvas, 4 );
				}
				else if( ( GameScreen.getKeyState( canvas ) & GameCanvas.FIRE_PRESSED ) == 0 && GameScreen.getKeyState( canvas ) != -7 )
				{
					// Any key state without FIRE and other than the right soft key is treated as
					// navigation. FIRE or the right soft key falls through to the last branch and
					// plays the selected block.
					if( ( GameScreen.getKeyState( canvas ) & GameCanvas.UP_PRESSED ) != 0 )
					{
						// Moving up cannot go below the first block; a negative selection is
						// pinned to 0.
						GameScreen.selectUp( canvas, 3 );
						if( GameScreen.getSelected( canvas ) < 0 )
						{
							GameScreen.setSelected( canvas, 0 );
						}
					}
					else if( ( GameScreen.getKeyState( canvas ) & GameCanvas.DOWN_PRESSED ) != 0 )
					{
						// Moving down cannot pass the current level's last block, level * 3 + 2,
						// so level 1 caps at 5. Level 5 caps at 18 instead of 17 so that its
						// fourth block can be reached.
						GameScreen.selectDown( canvas, 3 );
						if( GameScreen.getLevel( canvas ) == 5 )
						{
							if( GameScreen.getSelected( canvas ) > 18 )
							{
								GameScreen.setSelected( canvas, 18 );
							}
						}
						else
						{
							if( GameScreen.getSelected( canvas ) > ( GameScreen.getLevel( canvas ) * 3 + 2 ) )
							{
								GameScreen.setSelected( canvas, ( GameScreen.getLevel( canvas ) * 3 + 2 ) );
							}
						}
					}
					else if( ( GameScreen.getKeyState( canvas ) & GameCanvas.LEFT_PRESSED ) != 0 )
					{
						// Same lower bound as moving up.
						GameScreen.selectPrevious( canvas );
						if( GameScreen.getSelected( canvas ) < 0 )
						{
							GameScreen.setSelected( canvas, 0 );
						}
					}
					else if( ( GameScreen.getKeyState( canvas ) & GameCanvas.RIGHT_PRESSED ) != 0 )
					{
						// Same upper bounds as moving down, so new levels stay locked until the
						// current one is finished.
						GameScreen.selectNext( canvas );
						if( GameScreen.getLevel( canvas ) == 5 )
						{
							if( GameScreen.getSelected( canvas ) > 18 )
							{
								GameScreen.setSelected( canvas, 18 );
							}
						}
						else
						{
							if( GameScreen.getSelected( canvas ) > GameScreen.getLevel( canvas ) * 3 + 2 )
							{
								GameScreen.setSelected( canvas, GameScreen.getLevel( canvas ) * 3 + 2 );
							}
						}
					}
				}
				else
				{
					// The stage is the chosen block's level: block 7 gives 2 and block 18 gives 6.
					// The stage is then prepared and loaded before the collapse animation starts
					// from tick 0.
					stage = GameScreen.getSelected( canvas ) / 3;
					GameScreen.prepareStage( canvas );
					canvas.loadStage();
					GameScreen.setTicks( canvas, 0 );
					GameScreen.setPhase( canvas, 1 );
					GameScreen.setState( canvas, 8 );
				}

				// Clearing on every tick makes a held or repeated key act once per press.
				GameScreen.setKeyState( canvas, 0 );

				break;

			// Help pages laid side by side one screen width apart, with text drawn at x, x + W and
			// x + 2W. The player sprite serves as the scroll holder: its x is read, eased by a
			// fifth of the gap plus one toward W / 2 - frame * W, and stored back. With W = 240
			// and frame 1 the target is -120, which centres the second page at 120.
			case 3 :

				x = ( GameScreen.getPlayer( canvas ).getX() );
				xt = GameScreen.screenWidth / 2 - frame * GameScreen.screenWidth;
				if( x < xt )
				{
					x += ( xt - x ) / 5 + 1;
				}
				else if( x > xt )
				{
					x -= ( x - xt ) / 5 + 1;
				}

				GameScreen.getPlayer( canvas ).setPosition( x, 100 );

				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, Graphics.LEFT | Graphics.TOP );
				GameScreen.updateMenu( canvas );
				GameScreen.paintMenu( canvas );

				// The arrows appear only once scrolling has settled. The left one is hidden on the
				// first page and the right one on the last.
				if( x == xt )
				{
					GameScreen.getGraphics( canvas ).setColor( 153, 193, 204 );

					if( frame != 0 )
					{
						// Left-pointing triangle with its tip at x 22 and its base at x 33. It is
						// vertically centred on 44 + W / 2, so a 240 pixel screen gives y 164
						// before the scroll offset.
						GameScreen.getGraphics( canvas ).fillTriangle( 22, 44 + GameScreen.screenWidth / 2
							- GameScreen.getScrollOffset( canvas ), 33, 44 + GameScreen.screenWidth / 2 - 11 - GameScreen.getScrollOffset( canvas ), 33, 44 + GameScreen.screenWidth / 2 + 11 - GameScreen.getScrollOffset( canvas ) );
					}
					if( frame != 2 )
					{
						GameScreen.getGraphics( canvas ).fillTriangle( GameScreen.screenWidth - 22, 44 + GameScreen.screenWidth / 2 - GameScreen.getScrollOffset( canvas ), GameScreen.screenWidth - 22 - 11, 44 + GameScreen.screenWidth / 2 - 11 - GameScreen.getScrollOffset( canvas ), GameScreen.screenWidth - 22 - 11, 44 + GameScreen.screenWidth / 2 + 11 - GameScreen.getScrollOffset( canvas ) );
					}
				}

				GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
				GameScreen.getGraphics( canvas ).setFont( GameScreen.getTextFont( canvas ) );
				if( GameScreen.language == 0 )
				{
					// Shows the page number from 1 to 3.
					GameScreen.getGraphics( canvas ).drawString( "??: " + (frame+1) + "/3", GameScreen.screenWidth / 2, 44 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
				}
				else if( GameScreen.language == 1 )
				{
					GameScreen.getGraphics( canvas ).drawString( "??: " + (frame+1) + "/3", GameScreen.screenWidth / 2, 44 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
				}
				else
				{
					GameScreen.getGraphics( canvas ).drawString( "Помощь: " + (frame+1) + "/3", GameScreen.screenWidth / 2, 44 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
				}						
				
				// A column of text is drawn only while it can be on screen or scrolling into view.
				// The first page is skipped at frame 2, where it sits two widths to the left.
				if( frame == 0 || frame == 1 )
				{				
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??:", x, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??????,", x, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????????", x, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????????", x, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????,???????", x, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??:", x, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??????,", x, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??????", x, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "?????????", x, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "?????,???????", x, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "Цель игры обрушить все", x, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "блоки, прыгнув на них", x, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "героем Джеком один раз.", x, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "Для завершения этапа", x, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "должен остаться один блок.", x, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}					
				}

				if( frame == 0 || frame == 1 || frame == 2 )
				{				
					if( GameScreen.language == 0 )
					{				
						GameScreen.getGraphics( canvas ).drawString( "??:", x + GameScreen.screenWidth, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 4", x + GameScreen.screenWidth, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 6", x + GameScreen.screenWidth, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 2", x + GameScreen.screenWidth, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 8", x + GameScreen.screenWidth, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??:", x + GameScreen.screenWidth, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 4", x + GameScreen.screenWidth, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 6", x + GameScreen.screenWidth, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 2", x + GameScreen.screenWidth, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "????: 8", x + GameScreen.screenWidth, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "КОНТРОЛЬ:", x + GameScreen.screenWidth, 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "2/4/6/8 - движение", x + GameScreen.screenWidth, 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "5 - большой прыжок", x + GameScreen.screenWidth, 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "Левый софт - меню", x + GameScreen.screenWidth, 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "Правый софт - пауза", x + GameScreen.screenWidth, 176 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}					
				}

				if( frame == 1 || frame == 2 || frame == 3 )
				{
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??:", x + ( GameScreen.screenWidth << 1 ), 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "?: ? 5", x + ( GameScreen.screenWidth << 1 ), 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??: ???", x + ( GameScreen.screenWidth << 1 ), 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??: ???", x + ( GameScreen.screenWidth << 1 ), 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??:", x + ( GameScreen.screenWidth << 1 ), 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "?: ? 5", x + ( GameScreen.screenWidth << 1 ), 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??: ???", x + ( GameScreen.screenWidth << 1 ), 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "??: ???", x + ( GameScreen.screenWidth << 1 ), 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "КОНТРОЛЬ:", x + ( GameScreen.screenWidth << 1 ), 88 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "перевёл на русский", x + ( GameScreen.screenWidth << 1 ), 110 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "SomeTranslator", x + ( GameScreen.screenWidth << 1 ), 132 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
						GameScreen.getGraphics( canvas ).drawString( "WAP.TRANSLATION.EXAMPLE", x + ( GameScreen.screenWidth << 1 ), 154 - GameScreen.getScrollOffset( canvas ), Graphics.HCENTER | Graphics.TOP );
					}					
				}

				// Left soft key returns to the menu. Key states 1 and -1 add to frame directly,
				// and the guards keep the page within 0 to 2.
				if( GameScreen.getKeyState( canvas ) == -6 )
				{
					GameScreen.setState( canvas, 4 );
					frame = 0;
				}
				else if( GameScreen.getKeyState( canvas ) == 1 && frame < 2 )
				{
					frame += GameScreen.getKeyState( canvas );
				}
				else if( GameScreen.getKeyState( canvas ) == -1 && frame > 0 )
				{
					frame += GameScreen.getKeyState( canvas );
				}

				GameScreen.setKeyState( canvas, 0 );

				break;

			// Main menu and its sub-pages. After the menu is painted, a title is chosen by menu
			// page, or the paused title is shown. Red rules and striped bands then grow in from
			// both edges as the tick counter rises.
			case 4 :

				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );
				GameScreen.updateMenu( canvas );
				GameScreen.paintMenu( canvas );

				if( GameScreen.getMenuPage( canvas ) == 3 )
				{

					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					GameScreen.getGraphics( canvas ).setFont( GameScreen.getTitleFont( canvas ) );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ОПЦИИ", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
					
				}
				else if( GameScreen.getMenuPage( canvas ) == 5 )
				{

					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					GameScreen.getGraphics( canvas ).setFont( GameScreen.getTitleFont( canvas ) );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ВИБРАЦИЯ", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
					
				}
				else if( GameScreen.getMenuPage( canvas ) == 4 )
				{

					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					GameScreen.getGraphics( canvas ).setFont( GameScreen.getTitleFont( canvas ) );
					if( GameScreen.language == 0 )
					{				
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ГРОМКОСТЬ", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
					
				}
				else if( GameScreen.getMenuPage( canvas ) == 8 )
				{

					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					GameScreen.getGraphics( canvas ).setFont( GameScreen.getTitleFont( canvas ) );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ВЫБОР ЯЗЫКА", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
					
				}
				else if( GameScreen.getMenuPage( canvas ) == 7 )
				{

					// Page 7 and the paused title keep whatever font was set last instead of
					// choosing the title font.
					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "???", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "???", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ВЫЙТИ ИЗ ИГРЫ?", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
					
				}
				else if( GameScreen.isPaused( canvas ) )
				{
					GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "????", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "????", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "ИГРА НА ПАУЗЕ", GameScreen.screenWidth / 2,6, Graphics.HCENTER | Graphics.TOP );
					}					
				
				}

				// Red rule under the title at y 30.
				GameScreen.getGraphics( canvas ).setColor( 0xFF1122 );
				GameScreen.getGraphics( canvas ).drawLine( 0, 30, GameScreen.screenWidth, 30 );

				GameScreen.getGraphics( canvas ).setColor( 0x88DD77 );
				if( GameScreen.getMenuPage( canvas ) == 4 )
				{
					// Page 4 spaces the band by 35 per item, the others by 40. With three items on
					// page 4 the limit is 140, so left stripes run at 33, 39, up to 135 and right
					// stripes at 36, 42, up to 138.
					for( int l = 33; l  < ( GameScreen.getMenuItems( canvas ).length + 1 ) * 35; l += 6 )
					{
						GameScreen.getGraphics( canvas ).drawLine( 0, l, GameScreen.getTicks( canvas ), l );
					}
					for( int l = 36; l  < ( GameScreen.getMenuItems( canvas ).length + 1 ) * 35; l += 6 )
					{
						// Right-hand stripes are offset by 3 pixels from the left ones and grow
						// inward from the right edge by the same tick width.
						GameScreen.getGraphics( canvas ).drawLine( GameScreen.screenWidth - GameScreen.getTicks( canvas ), l, GameScreen.screenWidth, l );
					}
				}
				else
				{
					for( int l = 33; l  < ( GameScreen.getMenuItems( canvas ).length + 1 ) * 40; l += 6 )
					{
						GameScreen.getGraphics( canvas ).drawLine( 0, l, GameScreen.getTicks( canvas ), l );
					}
					for( int l = 36; l  < ( GameScreen.getMenuItems( canvas ).length + 1 ) * 40; l += 6 )
					{
						GameScreen.getGraphics( canvas ).drawLine( GameScreen.screenWidth - GameScreen.getTicks( canvas ), l, GameScreen.screenWidth, l );
					}
				}

				GameScreen.getGraphics( canvas ).setColor( 0xFF1122 );
				if( GameScreen.getMenuPage( canvas ) == 4 )
				{
					GameScreen.getGraphics( canvas ).drawLine( 0, ( GameScreen.getMenuItems( canvas ).length + 1 ) * 35, GameScreen.screenWidth,
						( GameScreen.getMenuItems( canvas ).length + 1 ) * 35 );
				}
				else
				{
					// The closing rule sits at the band's lower limit, (items + 1) * 40, so two
					// items put it at y 120.
					GameScreen.getGraphics( canvas ).drawLine( 0, ( GameScreen.getMenuItems( canvas ).length + 1 ) * 40, GameScreen.screenWidth,
						( GameScreen.getMenuItems( canvas ).length + 1 ) * 40 );
				}

				// Stripes widen by 30 pixels per tick. On a 240 pixel screen they reach full width
				// after eight growth ticks.
				if( GameScreen.getTicks( canvas ) < GameScreen.screenWidth )
				{
					GameScreen.addTicks( canvas, 30 );
					break;
				}

				// The counter is pinned at the screen width, so every later tick in state 4 takes
				// this path and calls showMenu.
				GameScreen.setTicks( canvas, GameScreen.screenWidth );
				canvas.showMenu();
				frame = 0;

				break;

			// Credits pages, scrolled in the same way as help but with a fixed band height and no
			// scroll offset.
			case 5 :
				// Other states can leave frame outside the page range, for example with a cell
				// value from state 8, so it is forced back to the first page.
				if( frame < 0 || frame > 2 )
				{
					frame = 0;
				}

				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, Graphics.LEFT | Graphics.TOP );

				GameScreen.getGraphics( canvas ).setColor( 0xFF1122 );
				GameScreen.getGraphics( canvas ).drawLine( 0, 30, GameScreen.screenWidth, 30 );

				GameScreen.getGraphics( canvas ).setColor( 0x221177 );

				// The band is fixed between y 33 and 276 and closed by the red rule at 280.
				for( int l = 33; l < 274; l += 6 )
				{
					GameScreen.getGraphics( canvas ).drawLine( 0, l, GameScreen.getTicks( canvas ), l );
				}
				for( int l = 36; l < 277; l += 6 )
				{
					GameScreen.getGraphics( canvas ).drawLine( GameScreen.screenWidth - GameScreen.getTicks( canvas ), l, GameScreen.screenWidth, l );
				}

				GameScreen.getGraphics( canvas ).setColor( 0xFF1122 );
				GameScreen.getGraphics( canvas ).drawLine( 0, 280, GameScreen.screenWidth, 280 );

				// No clamp is applied here, so the stripe width can pass the screen width by up to
				// 29 pixels.
				if( GameScreen.getTicks( canvas ) < GameScreen.screenWidth )
				{
					GameScreen.addTicks( canvas, 30 );
				}

				x = ( ( GameScreen.getPlayer( canvas ).getX() ) );
				xt = GameScreen.screenWidth / 2 - frame * GameScreen.screenWidth;
				if( x < xt )
				{
					x += ( xt - x ) / 5 + 1;
				}
				else if( x > xt )
				{
					x -= ( x - xt ) / 5 + 1;
				}

				GameScreen.getPlayer( canvas ).setPosition( x, 100 );

				// Once settled, it draws arrows like the help pages, here with tips at 33 and W -
				// 33. It also fills a dark 40 by 10 box at the bottom-left and draws a header.
				if( x == xt )
				{
					GameScreen.getGraphics( canvas ).setColor( 153, 193, 204 );

					if( frame != 0 )
					{
						GameScreen.getGraphics( canvas ).fillTriangle( 33, 44 + GameScreen.screenWidth / 2, 44, 44 + GameScreen.screenWidth / 2 - 11, 44, 44 + GameScreen.screenWidth / 2 + 11 );
					}
					if( frame != 2 )
					{
						GameScreen.getGraphics( canvas ).fillTriangle( GameScreen.screenWidth - 22 - 11, 44 + GameScreen.screenWidth / 2, GameScreen.screenWidth - 44, 44 + GameScreen.screenWidth / 2 - 11, GameScreen.screenWidth - 44, 44 + GameScreen.screenWidth / 2 + 11 );
					}

					GameScreen.getGraphics( canvas ).setColor( 0x223322 );
					GameScreen.getGraphics( canvas ).fillRect( 0, GameScreen.screenHeight - 10, 40, 10 );
					if( GameScreen.language == 0 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2, 6, Graphics.HCENTER | Graphics.TOP );
					}
					else if( GameScreen.language == 1 )
					{
						GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth / 2, 6, Graphics.HCENTER | Graphics.TOP );
					}
					else
					{
						GameScreen.getGraphics( canvas ).drawString( "DONE", GameScreen.screenWidth / 2, 6, Graphics.HCENTER | Graphics.TOP );
					}
				}

				GameScreen.getGraphics( canvas ).setColor( 0xFFFFFF );
				GameScreen.getGraphics( canvas ).setFont( GameScreen.getTextFont( canvas ) );
				if( GameScreen.language == 0 )
				{
					GameScreen.getGraphics( canvas ).drawString( "???? 1.0.0", x, 66, Graphics.HCENTER | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "\u00a9 2009 ????", x, 88, Graphics.HCENTER | Graphics.TOP );
				}
				else if( GameScreen.language == 1 )
				{
					GameScreen.getGraphics( canvas ).drawString( "???? 1.0.0", x, 66, Graphics.HCENTER | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "\u00a9 2009 ????", x, 88, Graphics.HCENTER | Graphics.TOP );
				}
				else
				{
					GameScreen.getGraphics( canvas ).drawString( "MAD JACK 1.0.0", x, 66, Graphics.HCENTER | Graphics.TOP );
					GameScreen.getGraphics( canvas ).drawString( "\u00a9 2009 ALL RIGHTS RESERVED", x, 88, Graphics.HCENTER | Graphics.TOP );
				}

				// The CREDITS heading appears only after leaving the first page.
				if( frame > 0 )
				{
					GameScreen.getGraphics( canvas ).drawString( "CREDITS", GameScreen.screenWidth / 2, 44, Graphics.HCENTER | Graphics.TOP );
				}

				// Role captions use the small font and names use the title font. The three columns
				// sit at x, x + W and x + 2W, like the help pages.
				GameScreen.getGraphics( canvas ).setFont( GameScreen.getSmallFont( canvas ) );
				GameScreen.getGraphics( canvas ).drawString( "PUBLISHED BY", x, 132, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "DEVELOPED BY", x, 198, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "GAME DESIGN", x + GameScreen.screenWidth, 88, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "PROGRAMMERS", x + GameScreen.screenWidth, 154, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "ARTIST", x + ( GameScreen.screenWidth << 1 ), 88, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "PRODUCER", x + ( GameScreen.screenWidth << 1 ), 154, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "TESTER", x + ( GameScreen.screenWidth << 1 ), 220, Graphics.HCENTER | Graphics.TOP );

				GameScreen.getGraphics( canvas ).setFont( GameScreen.getTitleFont( canvas ) );
				GameScreen.getGraphics( canvas ).drawString( "ACME STUDIO", x, 154, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "ACME STUDIO", x, 220, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "JOHN DOE", x + GameScreen.screenWidth, 110, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "JANE ROE", x + GameScreen.screenWidth, 176, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "ALEX MORGAN", x + ( GameScreen.screenWidth << 1 ), 110, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "CHRIS TAYLOR", x + ( GameScreen.screenWidth << 1 ), 176, Graphics.HCENTER | Graphics.TOP );
				GameScreen.getGraphics( canvas ).drawString( "SAM LEE", x + ( GameScreen.screenWidth << 1 ), 242, Graphics.HCENTER | Graphics.TOP );

				// Same key handling as the help pages: the left soft key goes back to the menu,
				// and 1 or -1 steps the page.
				if( GameScreen.getKeyState( canvas ) == -6 )
				{
					GameScreen.setState( canvas, 4 );
					frame = 0;
				}
				else if( GameScreen.getKeyState( canvas ) == 1 && frame < 2 )
				{
					frame += GameScreen.getKeyState( canvas );
				}
				else if( GameScreen.getKeyState( canvas ) == -1 && frame > 0 )
				{
					frame += GameScreen.getKeyState( canvas );
				}

				GameScreen.setKeyState( canvas, 0 );

				break;

			// Collapse animation before play, driven by the tick counter that is advanced at the
			// end of each run. Ticks 0 to 15 shake the grid, tick 16 starts the fall of the cells
			// that are empty in the map, ticks 17 to 59 advance the fall, and the next tick stops
			// the music and starts play.
			case 8 :
				GameScreen.updateEffects( canvas );
				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );

				if( GameScreen.getTicks( canvas ) < 16 )
				{

					// shake the blocks
					for( int l = canvas.columns - 1; l >= 0; l-- )
					{
						for( int c = canvas.rows - 1; c >= 0; c-- )
						{
							if( GameScreen.getBlocks( canvas )[l][c].isVisible() )
							{
								// Each visible block is drawn at its grid cell, gridX + column *
								// cellSize and gridY + row * cellSize, nudged by jitter(2) on both
								// axes.
								GameScreen.getBlocks( canvas )[l][c].setPosition( GameScreen.getGridX( canvas ) + l * canvas.cellSize + GameScreen.jitter( 2 ), GameScreen.getGridY( canvas ) + c * canvas.cellSize + GameScreen.jitter( 2 ) );
								GameScreen.getBlocks( canvas )[l][c].paint( GameScreen.getGraphics( canvas ) );
							}
						}
					}
				}
				else if( GameScreen.getTicks( canvas ) == 16 )
				{

					// empty cells start to fall
					for( int l = canvas.columns - 1; l >= 0; l-- )
					{
						for( int c = canvas.rows - 1; c >= 0; c-- )
						{
							// frame is borrowed as a scratch variable for the map cell value here
							// and for the sprite frame below.
							frame = GameScreen.getMap( canvas ).getCell( l, c );
							if( frame == 0 )
							{
								GameScreen.getBlocks( canvas )[l][c].setFrame( 1 );
							}
						}
					}
				}
				else if( GameScreen.getTicks( canvas ) > 16 && GameScreen.getTicks( canvas ) < 60 )
				{

					for( int l = canvas.columns - 1; l >= 0; l-- )
					{
						for( int c = canvas.rows - 1; c >= 0; c-- )
						{
							// Blocks on sprite frames 1 to 4 are falling. On ticks where
							// randomValue() is a multiple of 3 a block steps one frame and is
							// drawn old frame times cellSize below its cell, so going from frame 1
							// to 2 places it one cell down. At frame 5 it is hidden.
							frame = GameScreen.getBlocks( canvas )[l][c].getFrame();
							if( frame > 0 && frame < 5 )
							{
								if( GameScreen.randomValue() % 3 == 0 )
								{
									GameScreen.getBlocks( canvas )[l][c].setFrame( frame + 1 );
									GameScreen.getBlocks( canvas )[l][c].setPosition( GameScreen.getGridX( canvas ) + l * canvas.cellSize, GameScreen.getGridY( canvas ) + c * canvas.cellSize + frame
										* canvas.cellSize );
								}
							}
							else
								if( frame == 5 )
								{
									GameScreen.getBlocks( canvas )[l][c].setVisible( false );
								}
							// Sprite.paint draws nothing for a hidden sprite, so the blocks hidden
							// at frame 5 disappear.
							GameScreen.getBlocks( canvas )[l][c].paint( GameScreen.getGraphics( canvas ) );
						}
					}
				}
				else
				{
					
					try{
						// The map music from state 2 is stopped before play starts. A failure is
						// printed and the state change still happens.
						GameScreen.players[0].stop();
					}catch(Exception e)
					{
						System.out.println("exx:"+e);
						e.printStackTrace();
					}
					
					GameScreen.setState( canvas, 10 );
					GameScreen.startPlay( canvas );
				}

				GameScreen.nextTick( canvas );
				break;

			// Active play. Each tick updates effects and the player, then paints the backdrop, the
			// blocks and the player in that order, so the player is drawn over the blocks.
			case 10 :
				GameScreen.updateEffects( canvas );
				GameScreen.getGraphics( canvas ).drawImage( GameScreen.getBackground( canvas ), 0, 0, 0 );
				GameScreen.getGraphics( canvas ).setFont( GameScreen.getTextFont( canvas ) );
				GameScreen.getGraphics( canvas ).setColor( 0 );
				
				GameScreen.setCharWidth( GameScreen.getTitleFont( canvas ).charWidth('C') );
				GameScreen.setFontHeight( GameScreen.getTitleFont( canvas ).getHeight() );
				if( GameScreen.language == 0 )
				{
					GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth - ( "??".length() * GameScreen.getCharWidth() ) - 5,
						GameScreen.screenHeight - GameScreen.getFontHeight(), Graphics.LEFT | Graphics.TOP );
				}
				else if( GameScreen.language == 1 )
				{
					GameScreen.getGraphics( canvas ).drawString( "??", GameScreen.screenWidth - ( "??".length() * GameScreen.getCharWidth() ) - 5,
						GameScreen.screenHeight - GameScreen.getFontHeight(), Graphics.LEFT | Graphics.TOP );
				}
				else
				{
					GameScreen.getGraphics( canvas ).drawString( "ПАУЗА", GameScreen.screenWidth - ( "ПАУЗА".length() * GameScreen.getCharWidth() ),
						GameScreen.screenHeight, Graphics.LEFT | Graphics.BOTTOM );
				}				

				canvas.updatePlayer();
				GameScreen.getBackdrop( canvas ).paint( GameScreen.getGraphics( canvas ) );
				for( int l = canvas.columns - 1; l >= 0; l-- )
				{
					for( int c = canvas.rows - 1; c >= 0; c-- )
					{
						GameScreen.getBlocks( canvas )[l][c].paint( GameScreen.getGraphics( canvas ) );
					}
				}

				GameScreen.getPlayer( canvas ).paint( GameScreen.getGraphics( canvas ) );

				// count the blocks still standing
				int found = 0;

				// Any nonzero map cell counts as a standing block.
				for( int i = 0; i < canvas.columns; i++ )
				{

					for( int k = 0; k < canvas.rows; k++ )
					{
						if( GameScreen.getMap( canvas ).getCell( i, k ) != 0 )
						{
							found++;
						}
					}

				}

				// The level's block is finished only when a single block remains and getJumpState
				// is 0. An optional sound is played, progress is recorded, and the map is shown
				// again.
				if( found == 1 && GameScreen.getJumpState( canvas ) == 0 )
				{
					
					if( GameScreen.getVolume( canvas ) > 0 )
					{
						try{
							GameScreen.players[1].start();
						}catch(Exception e)
						{
							System.out.println("exx:"+e);
							e.printStackTrace();
						}	
					}
					
					// Progress is recorded only for blocks of the current level or later.
					// Replaying an earlier level's block goes straight back to the map.
					if( GameScreen.getSelected( canvas ) >= GameScreen.getLevel( canvas ) * 3 )
					{
						if( GameScreen.getSelected( canvas ) == 18 )
						{
							blockDone[3] = true;
							if( blockDone[0] && blockDone[1] && blockDone[2] && blockDone[3] )
							{
								completeLevel();
								// This break leaves the switch and skips the return to state 2
								// below, because completeLevel has already set state 1; flushGraphics
								// still runs.
								break;
							}
							else
							{
								// The selection moves to the first unfinished block of the level.
								// On level 5 with only slot 1 unfinished, the selection becomes
								// 16.
								for( int l = 0; l < 3; l++ )
								{
									if( !blockDone[l] )
									{
										GameScreen.setSelected( canvas, GameScreen.getLevel( canvas ) * 3 + l );
										break;
									}
								}
							}
						}
						else
						{
							// The position within the level is the index modulo 3, so block 7 sets
							// slot 1.
							blockDone[GameScreen.getSelected( canvas ) % 3] = true;
							// Level 5 also needs its fourth block, 18.
							if( blockDone[0] && blockDone[1] && blockDone[2] && ( blockDone.length < 4 || blockDone[3] ) )
							{
								completeLevel();
								if( GameScreen.getLevel( canvas ) == 5 )
								{
									// On level 5 the array is replaced by one with four entries so
									// block 18 has a slot; completeLevel has already cleared the old
									// one.
									blockDone = new boolean[4];
								}
								break;
							}
							else
							{
								// The loop reaches index 3 only on level 5, where blockDone has
								// four entries and block 18 is the one left; on other levels an
								// unfinished entry among 0 to 2 stops it first.
								for( int l = 0; l < 4; l++ )
								{
									if( !blockDone[l] )
									{
										GameScreen.setSelected( canvas, GameScreen.getLevel( canvas ) * 3 + l );
										break;
									}
								}
							}
						}
					}
					
					// Returns to the map with the tick counter reset, which also restarts its
					// music check.
					GameScreen.setTicks( canvas, 0 );
					GameScreen.setPhase( canvas, 2 );
					GameScreen.setState( canvas, 2 );
				}

				// Reading the key states again here discards their bits, as at the top of run.
				canvas.getKeyStates();

				break;

			default :
				break;
		}
		canvas.flushGraphics();
	}

	/**
	 * Starts the dragon flight after all blocks of a level are done. It clears the flags, builds
	 * one dragon per flag, and resets the board. It then advances the stage, switches to state 1,
	 * and begins a new round through the canvas.
	 */
	private void completeLevel()
	{

		// One dragon per block of the level, so three, or four on level 5; state 1 relies on at
		// least three.
		GameScreen.setDragonX( canvas, new int[blockDone.length] );
		GameScreen.setDragonY( canvas, new int[blockDone.length] );

		for( int l = 0; l < blockDone.length; l++ )
		{
			blockDone[l] = false;
			// Dragons start off-screen to the left, spaced 20 pixels apart, plus a random lead.
			// For dragon 2 on a 240 pixel screen, x is -40 minus randomInt(60).
			GameScreen.getDragonX( canvas )[l] = l * -20 - GameScreen.randomInt( GameScreen.screenWidth / 4 );
			// The start height is 30 plus randomInt(screenHeight / 2), which keeps dragons in the
			// upper part of the screen.
			GameScreen.getDragonY( canvas )[l] = 30 + GameScreen.randomInt( GameScreen.screenHeight / 2 );
		}

		GameScreen.resetBoard( canvas );
		stage++;
		GameScreen.setTicks( canvas, 0 );
		GameScreen.setPhase( canvas, 3 );
		GameScreen.setState( canvas, 1 );
		// The dragon sprite is created once and kept for later levels. If the image fails to load,
		// the dragon is still null afterwards.
		if( GameScreen.getDragon( canvas ) == null )
		{
			final int[] frameSeq = { 0, 1, 2, 3, 4, 3, 2, 1 };
			try
			{
				// The sprite is cut into 40 by 40 pixel frames from /drg.png.
				GameScreen.setDragon( canvas, new Sprite( Image.createImage( "/drg.png" ), 40, 40 ) );
			}
			catch( IOException e )
			{
				System.out.println( "dragon image not found" );
				e.printStackTrace();
			}
		}
		canvas.initRound();
		// Reads the key states once more so their result is discarded, as elsewhere in this class.
		canvas.getKeyStates();
	}
}
