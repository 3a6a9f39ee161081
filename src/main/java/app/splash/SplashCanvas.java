/*
 * Runs a three-stage startup screen on its own thread and then starts the thread given to the
 * constructor. The run loop and paint both read the same static flags. splashPending shows the
 * title for two seconds, menuActive keeps a sound on/off prompt up until a soft key answers it,
 * and animating steps through the rows of sequences, each drawn by paint and held for its listed
 * time. showNotify starts the loop once. When the loop ends, normally or by an exception, the
 * images and the music player are dropped and the next thread is started.
 */
package app.splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The stage flags are static, so a second instance in the same VM starts at whatever stage the
 * first one left.
 */
public final class SplashCanvas extends Canvas implements Runnable
{
	/**
	 * The constructor fixes the drawing size at 240 by 320, and the touch bands in pointerPressed
	 * are laid out for that size.
	 */
	private int width, height;
    /**
     * Swaps which soft key means sound on: when false the left key (1024) turns sound on, and when
     * true the right key does.
     */
    private boolean flip;
    /**
     * How many of the five title stars use titleImages[2]; the constructor sets it to 4.
     */
    private int litStars;
    private String backgroundPath;
    
    /**
     * Holds the answer from the menu; run starts the music only when it is true.
     */
    public static boolean soundOn = false;
    private static boolean animating = true;  
    private static boolean splashPending = true;
    private static boolean menuActive = true;
    
    private Image[] titleImages;
    private Image[] menuImages;
    private Image[] animImages;
    
    private Player music;

    private Thread nextThread;
    private volatile Thread animThread;

    private long lastFrameTime = 0;
    /**
     * Default hold time in milliseconds for animation rows, and the minimum gap that run keeps
     * between frames.
     */
    private static int frameDelay = 40;  
    private static int sequenceIndex = 0;
    
    /**
     * x positions of the three animation columns, measured from the left edge of the centred
     * background.
     */
    private int[] columnX = {35,88,140};
    /**
     * Vertical offsets added to a y of 100 for the bobbing images; entry 6 is used in the first
     * and last rows.
     */
    private int[] bobOffsets = {16,14,5,1,-3,-2,2};//up down
    
    /**
     * Values used as y slots for image code 5; paint matches on the value, not the index, to pick
     * the picture.
     */
    private int[] lanes = {18, 15, -2, 0};
    
    /**
     * Each row is one frame: three (image code, y) pairs for the columns, then the hold time in
     * milliseconds at index 6. Code -1 leaves a column empty. The first row holds for 500 ms, the
     * last for 1000 ms and the rest for frameDelay.
     */
    private int[][] sequences = {
    		// {image1, y1, image2, y2, image3, y3, holdTime, ...}
    		{2, bobOffsets[6], 0, bobOffsets[6], 1, bobOffsets[6], 500},
    		{2, bobOffsets[2], 0, bobOffsets[2], 1, bobOffsets[2], frameDelay},
    		{2, bobOffsets[1], 0, bobOffsets[1], 1, bobOffsets[1], frameDelay},
    		{2, bobOffsets[0], 0, bobOffsets[0], 1, bobOffsets[0], frameDelay, 2},

    	    {-1, lanes[0], -1, lanes[0], -1, lanes[0], frameDelay},  
    	    {-1, lanes[0], 5, lanes[0], -1, lanes[0], frameDelay},  
    	    {-1, lanes[0], 5, lanes[1], -1, lanes[0], frameDelay},  
    	    {-1, lanes[0], 5, lanes[2], -1, lanes[0], frameDelay},  
    	    {-1, lanes[0], 5, lanes[3], -1, lanes[0], frameDelay},  
    	    {-1, lanes[0], 5, lanes[0], -1, lanes[0], frameDelay},
    	    
    	    {-1, lanes[0], 5, lanes[1], 5, lanes[0], frameDelay, 1},  
    	    {-1, lanes[0], 5, lanes[2], 5, lanes[1], frameDelay},   
    	    
    	    {5, lanes[0], 5, lanes[3], 5, lanes[2], frameDelay},
    	    {5, lanes[1], 5, lanes[0], 5, lanes[3], frameDelay},
    	    {5, lanes[2], 5, lanes[1], 5, lanes[0], frameDelay},
    	    {5, lanes[3], 5, lanes[2], 5, lanes[1], frameDelay},
    	    {5, lanes[0], 5, lanes[3], 5, lanes[2], frameDelay},
    	    {5, lanes[1], 5, lanes[0], 5, lanes[3], frameDelay},
    	    
    	    {5, lanes[2], 2, bobOffsets[0], 5, lanes[0], frameDelay},
    	    {5, lanes[3], 2, bobOffsets[1], 5, lanes[1], frameDelay},
    	    {5, lanes[0], 2, bobOffsets[2], 5, lanes[2], frameDelay},
    	    {5, lanes[1], 2, bobOffsets[3], 5, lanes[3], frameDelay},
    	    {5, lanes[2], 2, bobOffsets[4], 5, lanes[0], frameDelay},
    	    {5, lanes[3], 2, bobOffsets[5], 5, lanes[1], frameDelay},
    	    
    	    {3, bobOffsets[0], 2, bobOffsets[6], 5, lanes[2], frameDelay},
    	    {3, bobOffsets[1], 2, bobOffsets[6], 5, lanes[3], frameDelay},
    	    {3, bobOffsets[2], 2, bobOffsets[6], 5, lanes[0], frameDelay},
    	    {3, bobOffsets[3], 2, bobOffsets[6], 5, lanes[1], frameDelay},
    	    {3, bobOffsets[4], 2, bobOffsets[6], 5, lanes[2], frameDelay},
    	    {3, bobOffsets[5], 2, bobOffsets[6], 5, lanes[3], frameDelay},
    	    
    	    {4, bobOffsets[0], 2, bobOffsets[6], 3, bobOffsets[6], frameDelay},
    	    {4, bobOffsets[1], 2, bobOffsets[6], 3, bobOffsets[6], frameDelay},
    	    {4, bobOffsets[2], 2, bobOffsets[6], 3, bobOffsets[6], frameDelay},
    	    {4, bobOffsets[6], 2, bobOffsets[6], 3, bobOffsets[6], 1000}
    };
   
	// Set when the device reports DOWN for key -6; that key is then passed on unchanged
	private boolean gameActionOk;

    public SplashCanvas(final Thread nextThread, final int width, final int height, final boolean fullScreen, final String backgroundPath, final int tickMillis)
    {
    	this.setFullScreenMode(true);
    	this.nextThread = nextThread;
    	
    	this.flip = false;

    	this.width = 240;
    	this.height = 320;
        
        this.backgroundPath = backgroundPath;
        this.litStars = 4;
        
        // getGameAction can throw for a code the device does not use; in that case gameActionOk
        // stays false and -6 is mapped to the left soft key.
        try { if (Canvas.DOWN == this.getGameAction(-6)) { this.gameActionOk = true; }
        		} 
        catch (Exception e) { }
		
        this.loadImages();

        try 
        {   
            // The MIDI player is only realized here, and run starts it on the first animation row
            // if sound was chosen. Any failure is swallowed, and run checks music for null before
            // using it.
            music = Manager.createPlayer(getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            music.realize();
            final VolumeControl volumeControl = (VolumeControl) music.getControl("VolumeControl");
            if (volumeControl == null) return; 
            // Sets the volume to 60 on the 0 to 100 scale of VolumeControl.
            volumeControl.setLevel(60); 
        } catch (Exception e) { }
    }

    // Handle hardware/keyboard keys; 1024 is the left soft key, 1025 the right one
    public void keyPressed(final int keyCode)
    {
        // Device codes for the two soft keys are folded into 1024 and 1025; every other code
        // passes through unchanged and handleAction ignores it.
        int logicalKey = keyCode;
     
        if (-6 == keyCode) 
        {
            // When -6 reports DOWN it is kept as -6, so it no longer works as a soft key.
            logicalKey = this.gameActionOk ? -6 : 1024;
        }
        else if (-21 == keyCode || 21 == keyCode)
        {
            logicalKey = 1024;
        }
        else if (22 == keyCode || -22 == keyCode
                 || -7 == keyCode)
        {
            logicalKey = 1025;
        }
     
        handleAction(logicalKey);
    }

    private void handleAction(final int logicalKey)
    {
        // Keys count only while the menu is shown; once a choice is made, further presses do
        // nothing.
        if (menuActive)
        {
            // Either answer leaves the menu and starts the animation; only the sound flag differs.
            if (flip && logicalKey == 1025 || !flip && logicalKey == 1024)
            {
            	SplashCanvas.soundOn = true;
            	animating = true;
            	menuActive = false;
            }
            else if (!flip && logicalKey == 1025 || flip && logicalKey == 1024)
            {
            	SplashCanvas.soundOn = false;
            	animating = true;
            	menuActive = false;
            }
        }
    }

    public void paint(final Graphics g)
    {
    	// Each paint first clears to white, and the stage branches below then paint over it.
    	g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        
        // During the two-second splash only the title and stars are drawn, on black.
        if (SplashCanvas.splashPending)
		{
			g.setColor(0, 0, 0);
	        g.fillRect(0, 0, width, height);
	        
	        drawTitle(g);
	        return;
		}
    	 
        if (menuActive)
        {
        	g.setColor(0, 0, 0);
	        g.fillRect(0, 0, width, height);
	        
            drawTitle(g);

            // menuImages[2] always sits over the key that turns sound on, and menuImages[3] over
            // the key that turns it off.
            if (flip)
            {
	            g.drawImage(menuImages[3], 2,  this.height-2, Graphics.BOTTOM | Graphics.LEFT);
	            g.drawImage(menuImages[2], width-2, this.height-2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else 
            {
            	g.drawImage(menuImages[2], 2,  this.height-2, Graphics.BOTTOM | Graphics.LEFT);
	            g.drawImage(menuImages[3], width-2, this.height-2, Graphics.BOTTOM | Graphics.RIGHT);
			}
			 
            // A 4-pixel step tiles menuImages[1] across the full width as a strip above the soft
            // keys.
            for (int i = 0; i < width; i += 4)
		    {
		        g.drawImage(menuImages[1], i, this.height-33, 0);
		    }
            g.drawImage(menuImages[0], width >> 1, this.height-46, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (animating)
        {
        	// One row per paint, and never past the last: the run thread advances the index meanwhile.
        	final int sequenceIndex = Math.min(SplashCanvas.sequenceIndex, sequences.length - 1);
        	g.setColor(0, 0, 0);
	        g.fillRect(0, 0, width, height);
	        
	        // The clip is reset to start at the origin with the current clip size before the
	        // second black fill.
	        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
	        
        	g.setColor(0, 0, 0);
	        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	        
            // The background is centred, and every column x and y below is an offset from its
            // top-left corner.
            final int fixedXLeft = (width - animImages[0].getWidth()) >> 1;
            final int fixedYTop = (height - animImages[0].getHeight()) >> 1;
	        
	        // Draw the background
	        g.drawImage(animImages[0], fixedXLeft, fixedYTop, 0);
	            
	        // Draw the three columns of the current frame
	        for (int i = 0; i < 3; i++)
	        {
	        	// Indices 0, 2 and 4 hold the image code of each column, and the index after each
	        	// holds its y.
	        	if (sequences[sequenceIndex][i << 1] != -1)
	        	{
	        		int xColumn = columnX[i];
	        		// Codes 3 and 4 are drawn at the first and third column's x, whichever column
	        		// they appear in.
	        		if (3 == sequences[sequenceIndex][i << 1])
	        		{
	        			xColumn = columnX[0];
	        		}
	        		else if (4 == sequences[sequenceIndex][i << 1])
	        		{
	        			xColumn = columnX[2];
	        		}
		    
	        		// Code 5 uses its y value as a lane selector: lanes[0] (18) draws
	        		// animImages[7] at 73, lanes[1] (15) draws animImages[6] centred at 100,
	        		// lanes[2] (-2) draws animImages[8] at 72, and lanes[3] (0) draws nothing.
	        		if (sequences[sequenceIndex][i << 1] == 5)  
	        		{	    				    	
	        			// Small per-column x corrections for the two top-anchored lane images.
	        			int[] lineOffsets = new int[3];
	        			lineOffsets[0] = 0; lineOffsets[1] = -1; lineOffsets[2] = -1;
	        			if (sequences[sequenceIndex][(i << 1) + 1] == lanes[0])
	        			{
	        				g.drawImage(animImages[7], xColumn + lineOffsets[i] + fixedXLeft, 73 + fixedYTop, Graphics.TOP | Graphics.HCENTER);
	        			}    					
	        			else if (sequences[sequenceIndex][(i << 1) + 1] == lanes[1])
	        			{
	        				g.drawImage(animImages[sequences[sequenceIndex][i << 1] + 1], xColumn + fixedXLeft, 100  + fixedYTop, Graphics.VCENTER | Graphics.HCENTER);
	        			}
	        			else if (sequences[sequenceIndex][(i << 1) + 1] == lanes[2]) 
	        			{
	        				g.drawImage(animImages[8], xColumn + lineOffsets[i] + fixedXLeft, 72  + fixedYTop, Graphics.TOP | Graphics.HCENTER);
	        			}
	        		}
	        		else 
	        		{
	        			// Other codes draw animImages[code + 1] centred at y + 100. For example,
	        			// the first row places animImages[3] at x 35 and y 102 from the
	        			// background's corner.
	        			g.drawImage(animImages[sequences[sequenceIndex][i << 1] + 1], xColumn + fixedXLeft, sequences[sequenceIndex][(i << 1) + 1] + 100 + fixedYTop, Graphics.VCENTER | Graphics.HCENTER);
	        		}
	        	}
	        }
	    }
        else
        {
        	// After the last row only white is drawn.
        	g.setColor(16777215);
	        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
    }

    private void drawTitle(final Graphics g)
    {
        // The background image sits centred at a quarter of the height, and titleImages[1] sits 75
        // pixels left of centre at mid height.
        g.drawImage(titleImages[0], width >> 1, height >> 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(titleImages[1], (width >> 1) - 75, height >> 1, Graphics.VCENTER | Graphics.LEFT);
        Image star = null;
        for (int i = 0; i < 5; i++)
        {
		    // At a width of 240 the five stars start at x 90, 110, 130, 150 and 170; with litStars
		    // at 4, the first four use titleImages[2] and the fifth uses titleImages[3].
		    if (i < litStars)
		    {
		        star = titleImages[2];
		    }
		    else
		    {
		        star = titleImages[3];
		    }
		    g.drawImage(star, (width >> 1) - 30 + i * 20, height >> 1, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public void run()
    {
        try
        {
            // The splash stage is painted once and held for 2000 ms; because the flag is static,
            // it runs only once per VM.
            if (SplashCanvas.splashPending)
        	{
	        	this.repaint();
	            this.serviceRepaints();
        		Thread.sleep(2000);
        		SplashCanvas.splashPending = false;
        	}
            
            while (true)
            {
	        	 // The menu is repainted every 200 ms until handleAction, on the event thread,
	        	 // clears menuActive.
	        	 if (SplashCanvas.menuActive)
	             {
	        		 this.repaint();
	                 this.serviceRepaints(); 
	                 Thread.sleep(200);
	              }
	        	 else if (animating)
                 {
	        		 
	                 // The music starts with the first row, and only if sound was chosen; a
	                 // failure to start is ignored and the animation goes on.
	                 if (sequenceIndex == 0) 
	                 {
	                	 try 
		                    {
		                        if (SplashCanvas.soundOn && music != null)
		                        {
		                        	music.start();
		                        }
		                    }catch (Exception e) { }
	                 }
	                 this.repaint();
	                 this.serviceRepaints(); 
	                 // The row just painted is held for its own time before the index moves on,
	                 // and the new index is the row paint reads next.
	                 Thread.sleep(sequences[sequenceIndex][6]);
	                 sequenceIndex++;
	                 // Sleeps longer only if less than frameDelay has passed since the previous
	                 // frame ended, measured after the hold above.
	                 if (lastFrameTime != 0) 
	                 { 
	                     final long elapsedTime = System.currentTimeMillis() - lastFrameTime; 
	                     if (elapsedTime < frameDelay) 
	                     { 
	                    	 Thread.sleep(frameDelay - elapsedTime); 
	                     } 
	                 } 
	                 lastFrameTime = System.currentTimeMillis(); 
	                 
	                 // After the last row, animating is cleared and the next pass of the loop
	                 // breaks out.
	                 if (sequenceIndex >= sequences.length) 
	                 {
	                	 animating = false;
	                 }
	    	     }
	        	 else 
	             {
	                 // Reached when both the menu and the animation are over.
	                 break;
	             }
	         }
        }
        catch (Exception e) { }
        finally
        {
        	// The finally block runs after a normal end or any exception, including an interrupted
        	// sleep, so the next thread is started either way.
        	this.stopThread();
            this.releaseResources();
            nextThread.start();
        }
    }

    /**
     * Image order matters, because paint and drawTitle index these arrays directly. A failed load
     * prints a message and leaves the remaining entries null.
     */
    private void loadImages()
    {
        try
        {
            titleImages = new Image[4];
            titleImages[0] = Image.createImage(this.backgroundPath);
            for (int i = 0; i < 3; i++)
            {
                titleImages[1 + i] = Image.createImage("/logo/star" + i + ".png");
            }
            
            menuImages = new Image[4];
            for (int i = 0; i < 4; i++)
            {
                menuImages[i] = Image.createImage("/logo/ask" + i + ".png");
            }
            
            animImages = new Image[9];
            for (int i = 0; i < 9; i++)
            {
            	animImages[i] = Image.createImage("/logo/ani" + i + ".png");
            }
        }
        catch (Exception ex)
        {
            System.out.println("there is a error when init");
        }
    }
    
    private synchronized void stopThread()
    {
        // Only the reference is cleared; the caller is the thread that is running run.
        if (this.animThread != null)
        {
        	this.animThread = null;
        }
    }

    private void releaseResources()
    {
    	// Drops every table and image so they can be collected before the next thread loads its
    	// own.
    	titleImages = null;
    	menuImages = null;
    	animImages = null;
    	columnX = null;
    	bobOffsets = null;
    	lanes = null;
    	sequences = null;
    	// Closing the player frees the audio resources it holds.
    	if (music != null) music.close();
    	music = null;
    	System.out.println(" play." + "deallocate();");
    	try
        {        	
        	// Requests garbage collection and waits 40 ms before run goes on to start the next
        	// thread.
        	System.gc();
        	Thread.sleep(40);
        }
    	catch (InterruptedException e) { e.printStackTrace(); }
    }

    public void showNotify()
    {
        // If the canvas is shown again while the loop is running, the existing thread is kept; a
        // new one starts only when the reference is null.
        if (this.animThread == null)
        {
            this.animThread = new Thread(this);
            this.animThread.start();
        }
    }

    // Handle touch screen (pointer pressed) for soft keys
    public void pointerPressed(final int x, final int y)
    {
        // Only consider presses in soft key area
        if (y > 290)
        {
            // Which answer each side gives still depends on flip, inside handleAction.
            if (x < 70)
            {
                // Simulate SOFT_LEFT press
                handleAction(1024);
            }
            else if (x > 170)
            {
                // Simulate SOFT_RIGHT press
                handleAction(1025);
            }
            // Middle area ignored
        }
    }
}
