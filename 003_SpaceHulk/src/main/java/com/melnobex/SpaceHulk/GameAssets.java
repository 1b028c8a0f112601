/*
 * Holds the game's shared static state (images, sprites, effect handles, scroll position, key
 * flags and localized text) and the routines that load and present it. A caller invokes
 * loadNextAsset repeatedly, one stage per call. Early stages load images, sprites and billboards,
 * later stages read the language file's strings in a fixed order through dataStream, and the call
 * that completes stage 100 switches to screen 2 and game state 3. wrapLines fills the shared
 * textLines array that wrapText, wrapTextToWidth and drawScrollingText rely on. startMusic and
 * stopMusic drive one looping MIDI Player, and the consume methods clear soft-key flags, swapping
 * left and right when mirrored is set.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member is static, so the class works as one global store shared by the menu, setup and
 * gameplay code rather than as an object.
 */
public final class GameAssets
{

    /**
     * These sprites stay null until their loadNextAsset stage has run, so drawing code must not
     * touch them before loading reaches that stage.
     */
    public static com.melnobex.SpaceHulk.AnimatedSprite gsStandingSprite, blipSprite, catSprite,  scoreFont,    tsmBorderTop,
            gsBorderTop,    crosshairSprite, tacmapFlames,arrowsSprite,tickCrossSprite;
    
    /**
     * Filled in stage 34: index 0 takes the overlay03 file and index 2 the overlay01 file, so the
     * array order runs opposite to the file numbering.
     */
    public static com.melnobex.SpaceHulk.AnimatedSprite[] clawSwipeOverlays = new AnimatedSprite[3];
    /**
     * Stage 17 sets this factory's typeCount and then registers the effects whose handles are kept
     * in the int fields below.
     */
    public static com.melnobex.SpaceHulk.EffectFactory effects = new EffectFactory();

    public static Image    publisherSplash;
    public static Image    splash40K;
    public static Image    splashImage;
    public static Image    splashLogo;
    public static Image    tacmapBackground;
    public static Image    marineBorderBottom;   
    
    public static Image    marineLifeIcon;
    public static Image		marineLevelIcon;
    public static Image		stealerLifeIcon;
    
    public static Image    boltOverlay1;
    public static Image    boltOverlay2;
   
    public static Image	   wallTexture1;
    public static Image	   wallTexture1Alt;
    public static Image	   wallTexture2;
    public static Image	   wallTexture2Alt;
    public static Image	   wallTexture3;
    public static Image	   wallTexture3Alt;
    public static Image    floorTexture;
    
    public static Image	marineBorderTop;
    public static Image stealerBorderIcon;
    
    /**
     * Each handle holds the value returned by effects.createEffect in stage 17, and keeps the int
     * default of zero until that stage runs.
     */
    public static int doorEffect;
    public static int tracerEffect;
    public static int genestealerDeathEffect;
    public static int marineDeathEffect;
    public static int flameEffect;

    /**
     * Each of the three marine sprites gets its own frame-sequence table in stage 7. The tables
     * are equal in content but are separate arrays, so changing one sprite's sequences leaves the
     * others alone.
     */
    public static com.melnobex.SpaceHulk.AnimatedSprite[] marineSprites = new AnimatedSprite[3];
    public static com.melnobex.SpaceHulk.AnimatedSprite[] standingSprites = new AnimatedSprite[3];
    public static com.melnobex.SpaceHulk.AnimatedSprite gsSprites;

    public static com.melnobex.SpaceHulk.AnimatedSprite iconsOn, iconsOff;
    public static com.melnobex.SpaceHulk.AnimatedSprite capIcons;
    public static com.melnobex.SpaceHulk.AnimatedSprite apcpIcons;
    public static com.melnobex.SpaceHulk.AnimatedSprite tacmapIcons;
    public static com.melnobex.SpaceHulk.AnimatedSprite campaignIcons;
    public static com.melnobex.SpaceHulk.AnimatedSprite campaignExtras;

    public static int selectedName;


    /**
     * When true, the soft keys swap roles: select moves to the left key and back to the right.
     * drawSoftKeyLabels, consumeSelectKey and consumeBackKey all read this flag, so labels and key
     * handling stay matched.
     */
    public static boolean mirrored = false;

    /**
     * Current scroll offset. updateScroll moves it toward scrollTargetX and scrollTargetY and
     * keeps it from going below zero.
     */
    public static int scrollX = 0, scrollY = 0;

    public static com.melnobex.SpaceHulk.GameMenu menu = new GameMenu();

    public static com.melnobex.SpaceHulk.GameSetup screenManager = new GameSetup();

    /**
     * Output of the most recent wrapLines call. wrapLines assigns a new array each time, so arrays
     * handed out earlier by wrapText stay intact, but drawScrollingText draws whatever array is
     * stored here now.
     */
    public static String[] textLines;
    
    /**
     * Used only during stages 36 to 43. Each loadBillboard call passes a file name and the slot
     * number that file is stored under.
     */
    public static Gameplay billboardLoader = new Gameplay();

    public static boolean sfxEnabled = true, musicEnabled = true;

    /**
     * Shared between the music loader and the language loader in stage 44, so after stage 44 it
     * refers to the language file's stream.
     */
    public static InputStream resourceStream;
    public static Player musicPlayer;
    /**
     * musicStarted turns true only after the Player reports STARTED. musicRetryCount counts down
     * the calls that are skipped while it is false.
     */
    public static boolean musicStarted;
    public static int musicRetryCount;
    public static final void startMusic()
    {
        // With music disabled this returns before any Player is created, so a disabled session
        // never allocates one.
        if (!musicEnabled) { return; }
        // The Player is built lazily on the first call and reused on later calls. The setup below
        // runs again only while musicPlayer is still null.
        if (musicPlayer == null)
        {
            try
            {
                // The MIDI file is read from the root of the MIDlet's resources and handed
                // straight to Manager.createPlayer as a stream.
                resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/theme.mid");
                musicPlayer = Manager.createPlayer(resourceStream, "audio/midi");
                // realize and prefetch acquire the player's resources up front, so the later start
                // call has less to do.
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 makes the MMAPI player repeat indefinitely. It is set again
                // before each restart below.
                musicPlayer.setLoopCount(-1);
                musicPlayer.setMediaTime(0);

                // The VolumeControl is looked up by its interface name, and the level is set on
                // the MMAPI 0 to 100 scale.
                VolumeControl	volumeControl = (VolumeControl)(musicPlayer).getControl("javax.microedition.media.control.VolumeControl");
                volumeControl.setLevel(60);
                // A freshly built player counts as not started, so the retry logic below applies
                // to it straight away.
                musicStarted = false;
            }
            catch (MediaException me)
            {
                // On failure the method returns without playing. If the failure came before
                // musicPlayer was assigned, the field stays null and the next call tries to build
                // the player again.
                return;
            }
            catch (Exception ioe)
            {
                return;
            }
        }
        if (!musicStarted)
        {
            // While playback has not been confirmed, each call decrements the counter and returns
            // early while it stays positive. For example, a counter of 3 makes two calls return
            // and lets the third go on. A counter of 0 goes to -1, so that call proceeds at once.
            if (--musicRetryCount > 0)
            {
                return;
            }
            musicRetryCount = 0;
        }

        try
        {
            // Each restart stops, re-arms looping and rewinds before starting. Failures in these
            // steps are swallowed one by one so that the start attempt below still runs.
            musicPlayer.stop();
        }
        catch (Exception e) { }
        try
        {
            musicPlayer.setLoopCount(-1);
        }
        catch (Exception e) { }

        try
        {
            // Rewinding to time 0 means every successful start plays the theme from its beginning.
            musicPlayer.setMediaTime(0);
        }
        catch (MediaException me) { }

        try
        {
            musicPlayer.start();

            // verify again started
            if (musicPlayer.getState() == Player.STARTED)
            {
                // musicStarted stays false when the state check fails, so the next call goes
                // through the retry countdown again.
                musicStarted = true;
                musicRetryCount = 0;

            }

        }
        catch (MediaException me)
        {
        }
    }
    /**
     * Stops playback but keeps the Player, so a later startMusic call reuses it. Clearing
     * musicStarted makes that call rewind and restart it.
     */
    public static final void stopMusic()
    {
        try
        {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicStarted = false;
            }
        }
        catch (MediaException me) { }
    }
    

    /**
     * Opened in stage 44, read in strict sequence by stages 45 to 96 and closed in stage 97. The
     * number and order of readUTF calls across those stages must match the layout of the language
     * file exactly.
     */
    public static DataInputStream dataStream;

    /**
     * Scratch state for wrapLines, held in static fields. A second wrap started before the first
     * one finishes would corrupt both.
     */
    private static int wrapCursor;
    private static int wrapSpace;
    private static int wrapLineStart;
    private static boolean wrapDone = false;
    private static boolean wrapBreak;
    private static boolean wrapForced;
    /**
     * Flat list of line boundaries: a start/end index pair for each line, a -5 after a line broken
     * mid-word, and a -1 after the last pair.
     */
    private static int[] wrapPositions = new int[400];
    private static int wrapIndexA;
    private static int wrapLineCount;

    /**
     * Maps nextInt onto 0 to maxValue-1 for a positive maxValue. For example, nextInt() = -7 with
     * maxValue 5 gives -7 % 5 = -2, which the correction turns into 3. A maxValue of 0 returns 0,
     * which avoids the division by zero in the remainder.
     */
    public static final int randomInt(int maxValue)
    {
        if (maxValue == 0)
        {
            return 0;
        }
        int randomValue = (random.nextInt()%maxValue);
        if (randomValue < 0) { randomValue += maxValue; }
        return randomValue;
    }

    /**
     * Small proportional font used for the soft-key labels drawn by drawSoftKeyLabels.
     */
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Filled with eleven localized strings in stage 46. drawSoftKeyLabels takes indexes into this
     * array.
     */
    public static String[] softKeyLabels;

    static boolean shutdownRequested = false;

    /**
     * Only sets the flag. The code that acts on shutdownRequested reads it elsewhere.
     */
    public static final void requestShutdown()
    {
        shutdownRequested = true;
    }
    

    /**
     * A target of -1 means the axis is not scrolling. updateScroll sets the target back to -1 on
     * arrival, so -1 itself can never be a destination.
     */
    public static int scrollTargetX, scrollStepX, scrollDistX;
    public static int scrollTargetY, scrollStepY, scrollDistY;

    /**
     * Called once per frame. It moves each active axis toward its target by a step picked from the
     * remaining distance, so motion starts fast and slows near the end. Both axes are handled in
     * the same call, independently of each other.
     */
    public static final void updateScroll()
    {
        if (scrollTargetX > -1)
        {
            // Step table by distance: more than 112 gives 28, 97 to 112 gives 20, 81 to 96 gives
            // 16, 65 to 80 gives 14, 49 to 64 gives 12, 25 to 48 gives 10, 17 to 24 gives 8, 9 to
            // 16 gives 6, 5 to 8 gives 4, 3 or 4 gives 2, and less gives 1. Each step is below the
            // distance or equal to it, so the position never overshoots.
            scrollDistX = Math.abs(scrollX - scrollTargetX);
            if (scrollDistX > 112)
            {
                scrollStepX = 28;
            }
            else
                if (scrollDistX > 96)
                {
                    scrollStepX = 20;
                }
                else
                    if (scrollDistX > 80)
                    {
                        scrollStepX = 16;
                    }
                    else
                        if (scrollDistX > 64)
                        {
                            scrollStepX = 14;
                        }
                        else
                            if (scrollDistX > 48)
                            {
                                scrollStepX = 12;
                            }
                            else
                                if (scrollDistX > 24)
                                {
                                    scrollStepX = 10;
                                }
                                else
                                    if (scrollDistX > 16)
                                    {
                                        scrollStepX = 8;
                                    }
                                    else
                                        if (scrollDistX > 8)
                                        {
                                            scrollStepX = 6;
                                        }
                                        else
                                            if (scrollDistX > 4)
                                            {
                                                scrollStepX = 4;
                                            }
                                            else
                                                if (scrollDistX > 2)
                                                {
                                                    scrollStepX = 2;
                                                }
                                                else
                                                {
                                                    scrollStepX = 1;
                                                }

            // Worked example: scrollX 0 with target 150 advances 28, 28, 16, 14, 12, 12, 10, 10,
            // 8, 6, 4, 1, 1 over thirteen calls and then clears the target. At a distance of zero
            // neither branch moves.
            if (scrollX > scrollTargetX)
            {
                scrollX -= scrollStepX;
            }
            else
                if (scrollX < scrollTargetX)
                {
                    scrollX += scrollStepX;
                }

            // Keeps the offset at zero or above whatever value it started from.
            if (scrollX < 0)
            {
                scrollX = 0;
            }

            // Reaching the target exactly ends the scroll on this axis. A new target has to be set
            // to move again.
            if (scrollX == scrollTargetX)
            {
                scrollTargetX = -1;
            }
        }
        // The vertical axis uses the same distance-to-step table as the horizontal one, so both
        // behave alike.
        if (scrollTargetY > -1)
        {
            scrollDistY = Math.abs(scrollY - scrollTargetY);
            if (scrollDistY > 112)
            {
                scrollStepY = 28;
            }
            else
                if (scrollDistY > 96)
                {
                    scrollStepY = 20;
                }
                else
                    if (scrollDistY > 80)
                    {
                        scrollStepY = 16;
                    }
                    else
                        if (scrollDistY > 64)
                        {
                            scrollStepY = 14;
                        }
                        else
                            if (scrollDistY > 48)
                            {
                                scrollStepY = 12;
                            }
                            else
                                if (scrollDistY > 24)
                                {
                                    scrollStepY = 10;
                                }
                                else
                                    if (scrollDistY > 16)
                                    {
                                        scrollStepY = 8;
                                    }
                                    else
                                        if (scrollDistY > 8)
                                        {
                                            scrollStepY = 6;
                                        }
                                        else
                                            if (scrollDistY > 4)
                                            {
                                                scrollStepY = 4;
                                            }
                                            else
                                                if (scrollDistY > 2)
                                                {
                                                    scrollStepY = 2;
                                                }
                                                else
                                                {
                                                    scrollStepY = 1;
                                                }

            if (scrollY > scrollTargetY)
            {
                scrollY -= scrollStepY;
            }
            else
                if (scrollY < scrollTargetY)
                {
                    scrollY += scrollStepY;
                }

            if (scrollY < 0)
            {
                scrollY = 0;
            }

            if (scrollY == scrollTargetY)
            {
                scrollTargetY = -1;
            }
        }

    }


    /**
     * Number of the next stage to run. The switch post-increments it, so a stage that has to
     * repeat must decrement it again, as stage 50 does.
     */
    public static int loadStage = 0;
    /**
     * Set when a stage throws. Loading still goes on to the next stage, because loadStage was
     * already advanced.
     */
    public static boolean loadError = false;
    /**
     * When true, stage 50 leaves Game.state alone and does not start the music.
     */
    public static boolean langLoaded = false;   
    /**
     * Re-entry guard, set for the duration of one stage and cleared on every path out of the
     * method.
     */
    private static boolean busy = false;

    /**
     * Shared pieces read in stage 70 and used when composing the texts in stages 70 to 95. Stage
     * 97 drops them.
     */
    private static String prefixA;
    private static String prefixB;
    private static String suffix;

    // Loads one stage per call; returns true once every stage has run.
    public static final boolean loadNextAsset()
    {
        // A call that arrives while another is still inside returns false without advancing or
        // running any stage.
        if (busy) { return false; }

        busy = true;
        try
        {
            // Numbers with no case (2, 15, 98 and 100) fall to default and only advance the
            // counter. A full load therefore takes 101 passes, plus one more for each time stage
            // 50 waits.
            switch (loadStage++)
            {
                case  0:
                {
                	// The engine is initialized in the very first stage, before any other loading.
                	Engine.initialize();
                    publisherSplash = Image.createImage("/splashTHQ.png");
                    splash40K = Image.createImage("/splash40K.png");
                    break;
                }

                case  1:
                {
                    splashLogo = Image.createImage("/splashLogo.png");
                    break;
                }

                case  3:
                {
                    arrowsSprite = new AnimatedSprite("/arrows.png", 2, 1, 8, 8);
                    break;
                }
                case  4:
                {
                    tickCrossSprite = new AnimatedSprite("/tickcross.png", 1, 3, 16, 16);
                    break;
                }

                case  5:
                {
                    // The tile sheet goes into ScrollingBackground's static field rather than a
                    // field of this class.
                    ScrollingBackground.tileSheet = Image.createImage("/tiles.png");
                    break;
                }

                case  6:
                {
                    standingSprites[0] = new AnimatedSprite("/spriteTSM_STANDING.png", 1, 1, 40, 40, 20, 20);
                    standingSprites[1] = new AnimatedSprite("/spriteTSM_STANDING2.png", 1, 1, 40, 40, 20, 20);
                    standingSprites[2] = new AnimatedSprite("/spriteTSM_STANDING3.png", 1, 1, 40, 40, 20, 20);
                    break;
                }

                case  7:
                {
                    marineSprites[0] = new AnimatedSprite("/spriteTSM_MARINE.png", 4, 4, 40, 40, 20, 20);
                    // Three frame sequences per marine sprite. Their entries are frame indexes
                    // into the sheet, and a repeated index holds that frame for extra steps.
                    marineSprites[0].frameSequences = new int[][]
                    {
                        { 0, 1, 2, 3, 4, 5, 6, 7 } ,
                        { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 } ,
                        { 10, 10, 11, 11, 12, 12, 13, 13 }
                    };
                    marineSprites[1] = new AnimatedSprite("/spriteTSM_SERGEANT.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[1].frameSequences = new int[][]
                    {
                        { 0, 1, 2, 3, 4, 5, 6, 7 } ,
                        { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 } ,
                        { 10, 10, 11, 11, 12, 12, 13, 13 }
                    };
                    marineSprites[2] = new AnimatedSprite("/spriteTSM_FLAMER.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[2].frameSequences = new int[][]
                    {
                        { 0, 1, 2, 3, 4, 5, 6, 7 } ,
                        { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 } ,
                        { 10, 10, 11, 11, 12, 12, 13, 13 }
                    };
                    break;
                }

                case  8:
                {
                    gsStandingSprite = new AnimatedSprite("/spriteGS_STANDING.png", 1, 1, 40, 40, 20, 20);
                    gsSprites = new AnimatedSprite("/spriteGS.png", 4, 4, 40, 40, 20, 20);
                    // The genestealer sprite gets two sequences, built the same way as the marine
                    // ones.
                    gsSprites.frameSequences = new int[][]
                    {
                        { 0, 0, 1, 2, 3, 4, 5, 6, 7, 7 } ,
                        { 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15 }
                    };
                    break;
                }



                case  9:
                {
                    blipSprite = new AnimatedSprite("/blip.png", 2, 2, 40, 40, 20, 20);
                    blipSprite.frameSequences = new int[][]
                    {
                        {3,3,3,3,3,0,0,1,1,2,2 }
                    };
                    break;
                }


                case  10:
                {

                    tsmBorderTop = new AnimatedSprite("/tsmBorderTOP.png", 1, 1, 88, 24, 0, 0);
                    break;
                }

                case  11:
                {
                    gsBorderTop = new AnimatedSprite("/gsBorderTOP.png", 1, 1, 88, 24, 0, 0);
                    break;
                }
                
                case  12:
                {
                    tacmapBackground = Image.createImage("/tacmapBG.png");
                    break;
                }

                case  13:
                {
                    crosshairSprite = new AnimatedSprite("/sh_tacscrcrosshair.png", 7, 1, 32, 32, 16, 16);
                    crosshairSprite.frameSequences = new int[][]
                    { { 0 }, { 1, 1, 2, 2, 3, 3 }, { 4, 4, 5, 5, 6, 6 } };
                    // Starts the crosshair on sequence 0, which holds frame 0 alone.
                    crosshairSprite.setSequence(0);
                    break;
                }

                case  14:
                {
                    apcpIcons = new AnimatedSprite("/apcp.png", 2, 1, 17, 20, 16, 19);
                    break;
                }

                case  16:
                {
                    capIcons = new AnimatedSprite("/iconsCAP.png", 2, 1, 32, 7, 0, 0);
                    // The sequence lists frame 0 sixteen times and then frame 1 sixteen times, so
                    // the two frames share each 32-entry cycle evenly.
                    capIcons.frameSequences = new int[][]
                    {
                        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 } ,
                    };
                    break;
                }




                case  17:
                {
                    // typeCount is set before any createEffect call, and the five kept handles
                    // come from these calls in this order.
                    effects.typeCount = 23;
                    doorEffect = effects.createEffect(3, 4, 5,
                            50,153,42, 	253,  70,	 0,		137,  10);

                    tracerEffect = effects.createEffect(3, 4, 5,
                            50,220,220, 255,  75,  75,		100,  10);


                    flameEffect = effects.createEffect(3, 1, 9,
                            3,255,0, 0,255,255, 				0,	10);

                    genestealerDeathEffect = effects.createEffect(3, 0, 9,
                            3,153,42,253, 0,20,40, 10);

                    marineDeathEffect = effects.createEffect(3, 0, 9,                            
                            3,150, 25, 25, 50, 10, 10, 			10);

                    // The return value of this sixth createEffect call is not stored in any field.
                    effects.createEffect(3, 0, 5,
                            2,200,50,0, 100, 100, 0,			10);
                    break;
                }

                case  18:
                {
                    iconsOn = new AnimatedSprite("/iconsON.png", 4, 4, 32, 32, 0, 0);
                    break;
                }

                case  19:
                {
                    iconsOff = new AnimatedSprite("/iconsOFF.png", 4, 4, 32, 32, 0, 0);
                    break;
                }
                
                case  20:
                {
                    tacmapIcons = new AnimatedSprite("/tacmapIcons.png", 5, 1, 16, 16, 0, 0);
                    break;
                }

                case  21:
                {
                    tacmapFlames = new AnimatedSprite("/tacmapFlames.png", 3, 1, 40, 40, 0, 0);
                    // Each of the three flame frames is listed four times, which slows the
                    // animation to a quarter of the sequence step rate.
                    tacmapFlames.frameSequences = new int[][]
                    {
                        { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 } ,
                    };
                    break;
                }

                case  22:
                {
                    catSprite = new AnimatedSprite("/CAT.png", 1, 1, 40, 40, 20, 20);
                    break;
                }

                case  23:
                {
                    campaignIcons = new AnimatedSprite("/campaign.png", 6, 1, 16, 16, 0, 0);
                    break;
                }
                case  24:
                {
                    campaignExtras = new AnimatedSprite("/campaignExtras.png", 3, 1, 8, 8, 0, 0);
                    break;
                }

                case  25:
                {

                    scoreFont = new AnimatedSprite("/sh_raycast_scorefont.png", 10, 1, 8, 16, 0, 0);
                    break;
                }

                case  26:
                {

                    marineBorderBottom = Image.createImage("/sh_raycast_marineborderbottom.png");
                    break;
                }

                case  27:
                {
                    marineBorderTop = Image.createImage("/sh_raycast_marinebordertop.png");
                    marineLevelIcon = Image.createImage("/sh_raycast_marinelevelicon.png");
                    break;
                }
                case  28:
                {
                    stealerBorderIcon = Image.createImage("/sh_raycast_bordertop_stealericon.png");
                    break;
                }
                case  29:
                {
                
                    wallTexture1 = Image.createImage("/sh_walltex01_var02_test.png");
                    wallTexture1Alt = Image.createImage("/sh_walltex01_var02a_test.png");
                    break;
                }
                case  30:
                {
                    wallTexture2 = Image.createImage("/sh_walltex01_var03_test.png");
                    wallTexture2Alt = Image.createImage("/sh_walltex01_var03a_test.png");
                    break;
                }
                case  31:
                {
                    wallTexture3 = Image.createImage("/sh_walltex01_var04_test.png");
                    wallTexture3Alt = Image.createImage("/sh_walltex01_var04a_test.png");
                    break;
                }
                
                case  32:
                {
                    floorTexture = Image.createImage("/sh_floortex02_var02.png");
                    break;
                }
                case  33:
                {
                    
                    stealerLifeIcon = Image.createImage("/sh_raycast_stealerlifeicon.png");
                    marineLifeIcon = Image.createImage("/sh_raycast_marinelifeicon.png");
                    boltOverlay1 = Image.createImage("/sh_marine_bolter_overlay01.png");
                    boltOverlay2 = Image.createImage("/sh_marine_bolter_overlay02.png");
                    break;
                }
                case  34:
                {
                    // All three claw overlays share one size and anchor and differ only in their
                    // image file.
                    clawSwipeOverlays[0] = new AnimatedSprite("/sh_stealer_clawswipe_overlay03.png",1,1,128,96,64,0);
                    clawSwipeOverlays[1] = new AnimatedSprite("/sh_stealer_clawswipe_overlay02.png",1,1,128,96,64,0);
                    clawSwipeOverlays[2] = new AnimatedSprite("/sh_stealer_clawswipe_overlay01.png",1,1,128,96,64,0);
                    break;
                }
                case  35:
                {
                	// Gameplay is prepared before any billboard is loaded into its slots in the
                	// stages that follow.
                	Gameplay.prepare();
                	
                	break;
                }
                case  36:
                {
                	// The billboard stages catch their own exceptions and print them, so a failed
                	// billboard does not set loadError. Within one stage, a failure skips the
                	// remaining loadBillboard calls of that try block.
                	try 
                	{
                		// The second argument is the slot number. Stages 36 to 43 fill slots 0, 1,
                		// 3, 7, 9, 17, 18, 20, 12, 13, 14, 15, 16 and 22.
                		billboardLoader.loadBillboard("sh_flame_billboard_01.msbin",0);
                		billboardLoader.loadBillboard("sh_flame_billboard_02.msbin",1);
                		
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                break;
                }
                case  37:
                {
                	try 
                	{
                		billboardLoader.loadBillboard("sh_marine_billboard_front.msbin",3);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                	break;
                }
                case  38:
                {
                	try 
                	{
                		billboardLoader.loadBillboard("sh_marine_billboard_attack01.msbin",7);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                break;
                }
                case  39:
                {
                	try 
                	{

                		billboardLoader.loadBillboard("sh_marine_billboard_death01.msbin",9);
                		billboardLoader.loadBillboard("sh_marine_billboard_death02.msbin",17);
                		billboardLoader.loadBillboard("sh_marine_billboard_walk01.msbin",18);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                break;
                }
                case  40:
                {
                	try 
                	{

                		billboardLoader.loadBillboard("sh_marine_billboard_walk03.msbin",20);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                break;
                }
                
                case  41:
                {
                	try 
                	{
                		billboardLoader.loadBillboard("sh_stealer_billboard_walk01.msbin",12);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                break;
                }
                case  42:
                {
                	try 
                	{
                		billboardLoader.loadBillboard("sh_stealer_billboard_walk02.msbin",13);
                		billboardLoader.loadBillboard("sh_stealer_billboard_walk03.msbin",14);
                		billboardLoader.loadBillboard("sh_stealer_billboard_walk04.msbin",15);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                
                break;
                }
                
                case  43:
                {
                	try 
                	{
                		billboardLoader.loadBillboard("sh_stealer_billboard_death01.msbin",16);
                		billboardLoader.loadBillboard("sh_stealer_billboard_death02.msbin",22);
                	}
                	catch (Exception e) {
                		e.printStackTrace();
                	}
                
                	
                break;
                }


                case  44:
                {
                    try
                    {
                		// The path is built from the selected language code, for example "en"
                		// gives "/lang/en.lng". Any exception while opening that stream falls back
                		// to the English file.
                		resourceStream = menu.getClass().getResourceAsStream("/lang/" + Game.languageCodes[Game.languageIndex] + ".lng");
                    	new InputStreamReader(resourceStream);
                    	dataStream = new DataInputStream(resourceStream);
                    }
                    catch (Exception e)
                    {
                		resourceStream = menu.getClass().getResourceAsStream("/lang/en.lng");
                    	new InputStreamReader(resourceStream);
                    	dataStream = new DataInputStream(resourceStream);
                    }
                    System.gc();
                    
                    break;
                }

                case  45:
                {

                    // Reads one entry and discards its wrapped result, so the menu reads below
                    // start at the entry after it.
                    wrapText(dataStream.readUTF());
                    // Java evaluates array initializers from left to right, so the file order
                    // follows this source order. The seven groups hold 8, 3, 1, 5, 5, 4 and 3
                    // entries, and the first entry of group one is a fixed empty line rather than
                    // a read. That makes 28 reads here plus the discarded one.
                    GameMenu.menuItems = new String[][][]
                    {
                        {
                            { "" } ,
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF())
                        } ,
                        {
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF())
                        } ,
                        {
                            wrapText(dataStream.readUTF())
                        } ,
                        {
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                        } ,
                        {
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF())
                        } ,
                        {
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF())
                        } ,
                        {
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF()),
                            wrapText(dataStream.readUTF())
                        }
                    };
                    break;
                }

                case  46:
                {
                    // Stage 46 reads fifteen entries in this order: three difficulty names, eleven
                    // soft-key labels and then the quit-game text.
                    GameMenu.difficultyNames = new String[]
                    {
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF()
                    };
                    softKeyLabels = new String[]
                    {
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                    	dataStream.readUTF(),
                    	dataStream.readUTF(),
                    	dataStream.readUTF(),
                    	dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF()
                    };
                    GameMenu.quitGameText = wrapText(dataStream.readUTF());
                    break;
                }

                case  47:
                {
                    GameMenu.controlsText = wrapText(dataStream.readUTF());
                    GameMenu.rulesText = wrapText(dataStream.readUTF());
                    GameMenu.missionsText = wrapText(dataStream.readUTF());
                    break;
                }

                case  48:
                {
                    GameMenu.firstPersonText = wrapText(dataStream.readUTF());
                    // The version string is appended before wrapping, so it flows on the same
                    // lines as the credit text.
                    GameMenu.titleCredits = wrapText(dataStream.readUTF() + SpaceHulkMidlet.version);
                    break;
                }

                case  49:
                {
                    // These fixed strings use '^' as a forced line break. A doubled "^^" produces
                    // an empty line, because the second '^' becomes a zero-length line of its own.
                    GameMenu.publisherCredits = wrapText("NORTHWIND INTERACTIVE^^Pat Example^General Manager EMEA^^Jordan Sample^Head of Production^^Casey Doe^Producer^^Morgan Roe^Producer^^Riley Placeholder^Producer^^Taylor Fictive^Producer^^Drew Exampleton^Marketing Manager^^Reese Mockford^PR Manager^^Blake Dummyson^Product Marketing Manager^^Skyler Fakeworth^QA Lead^^Rowan Madeup^QA Technician^^Emerson Nobody^QA Technician^^Finley Anon^QA Technician^^Placeholder Testing^Hayden Generic^Parker Unnamed^Sawyer Invented^^Special thanks to Logan Imaginary");
                    GameMenu.licensorCredits = wrapText("ACME TABLETOP^^Licensing Manager^Cameron Sampleman^^Product Manager - Licensing^Dakota^^Licensing Coordinator^Jesse Fictional");
                    break;
                }

                case  50:
                {
                    // Holds loading at this stage until Game.timerDuration milliseconds have
                    // passed since Game.timerStart. Decrementing loadStage makes the next call
                    // repeat stage 50, and nothing has been read from the stream yet, so its
                    // position is unchanged.
                    if (System.currentTimeMillis()-Game.timerStart < Game.timerDuration)
                    {
                        --loadStage;
                        busy = false;
                        return false;
                    }
                    GameMenu.developerCredits = wrapText(dataStream.readUTF());
                    System.gc();
                    // Only when langLoaded is false does this switch Game.state to 2 and try to
                    // start the music.
                    if (!langLoaded)
                    {
						Game.state = 2;
                        startMusic();
                        System.gc();
                    }
                    
                    break;
                
                }

                case  51:
                {
                    CreditsText.endTurnPrompt = dataStream.readUTF();
                    break;
                }

                case  52:
                {
                    CreditsText.reinforcementsLabel = dataStream.readUTF();
                    break;
                }

                case  53:
                {
                    CreditsText.turnLabel = dataStream.readUTF();
                    break;
                }

                case  54:
                {
                    CreditsText.killsLabel = dataStream.readUTF();
                    break;
                }

                case  55:
                {
                    CreditsText.escapedLabel = dataStream.readUTF();
                    break;
                }

                case  56:
                {
                    // Seventeen order labels, wrapped to 144 pixels, which is narrower than the
                    // 184 used by wrapText.
                    CreditsText.orderLabels = new String[][]
                    {
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),

                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144),
                        wrapTextToWidth(dataStream.readUTF(), 144)
                    };
                    break;
                }
                case  57:
                {
                    CreditsText.eventMessages = new String[][]
                    {
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF())
                    };

                    break;
                }
                case  58:
                {
                    // Stage 58 allocates the three slots that stages 59 and 60 then fill. The
                    // stages must run in order, or those later stages would index a null array.
                    CreditsText.sectionLines = new String[3][];
                    CreditsText.sectionLines[0] = wrapText(dataStream.readUTF());
                    break;
                }
                case  59:
                {
                    CreditsText.sectionLines[1] = wrapText(dataStream.readUTF());
                    break;
                }
                case  60:
                {
                    CreditsText.sectionLines[2] = wrapText(dataStream.readUTF());
                    break;
                }

                case  61:
                {
                    CreditsText.campaignNames = new String[]
                    {
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF()
                    };
                    break;
                }
                case  62:
                {
                    // Mission names are grouped per campaign: 4, 7 and 7 entries, eighteen reads
                    // in all.
                    CreditsText.missionNames = new String[][]
                    {
                        {
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF()
                        },
                        {
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF()
                        },
                        {
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF(),
                            dataStream.readUTF()
                        }
                    };
                    break;
                }
                case  63:
                {
                    // The result texts in stages 63 to 66 are wrapped to 196 pixels, wider than
                    // the menu text.
                    CreditsText.trainingPassedText = wrapTextToWidth(dataStream.readUTF(), 196);
                    CreditsText.trainingFailedText = wrapTextToWidth(dataStream.readUTF(), 196);
                    break;
                }

                case  64:
                {
                    CreditsText.marinesWinText = wrapTextToWidth(dataStream.readUTF(), 196);
                    CreditsText.genestealersWinText = wrapTextToWidth(dataStream.readUTF(), 196);
                    break;
                }

                case  65:
                {
                    CreditsText.marineVictoryText = wrapTextToWidth(dataStream.readUTF(), 196);
                    CreditsText.marineDefeatText = wrapTextToWidth(dataStream.readUTF(), 196);
                    break;
                }

                case  66:
                {
                    CreditsText.genestealerVictoryText = wrapTextToWidth(dataStream.readUTF(), 196);
                    CreditsText.genestealerDefeatText = wrapTextToWidth(dataStream.readUTF(), 196);
                    System.gc();
                    break;
                }
                
                case  67:
                {
                    // The outer array and its first row are created here. Stages 68 and 69 fill
                    // the rest of row 0, and stages 70 and 76 create rows 1 and 2.
                    CreditsText.primaryTexts = new String[3][][];
                    CreditsText.primaryTexts[0] = new String[3][];
                    CreditsText.primaryTexts[0][0] = wrapTextToWidth(dataStream.readUTF(),196);
                    break;
                }
                case  68:
                {
                    CreditsText.primaryTexts[0][1] = wrapTextToWidth(dataStream.readUTF(),196);
                    break;
                }
                case  69:
                {
                    CreditsText.primaryTexts[0][2] = wrapTextToWidth(dataStream.readUTF(),196);
                    break;
                }
                case  70:
                {
                    // The three shared pieces are read before the first composed text, and stages
                    // 71 to 95 reuse them without reading them again.
                    prefixA = dataStream.readUTF();
                    prefixB = dataStream.readUTF();
                    suffix = dataStream.readUTF();
                    CreditsText.primaryTexts[1] = new String[6][];
                    // Each composed text consumes two entries and is built as prefixA + first
                    // entry + suffix + second entry. For example, pieces "P" and "S" with entries
                    // "X" and "Y" give "PXSY" before wrapping.
                    CreditsText.primaryTexts[1][0] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }

                case  71:
                {
                    CreditsText.primaryTexts[1][1] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  72:
                {
                    CreditsText.primaryTexts[1][2] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  73:
                {
                    CreditsText.primaryTexts[1][3] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  74:
                {
                    CreditsText.primaryTexts[1][4] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  75:
                {
                    CreditsText.primaryTexts[1][5] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  76:
                {
                    CreditsText.primaryTexts[2] = new String[6][];
                    CreditsText.primaryTexts[2][0] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  77:
                {
                    CreditsText.primaryTexts[2][1] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  78:
                {
                    CreditsText.primaryTexts[2][2] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  79:
                {
                    CreditsText.primaryTexts[2][3] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  80:
                {
                    CreditsText.primaryTexts[2][4] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  81:
                {
                    CreditsText.primaryTexts[2][5] = wrapTextToWidth(prefixA + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }

                case  82:
                {
                    // secondaryTexts row 0 gets two slots, filled in stages 82 and 83, while rows
                    // 1 and 2 get six slots each.
                    CreditsText.secondaryTexts = new String[3][][];
                    CreditsText.secondaryTexts[0] = new String[2][];
                    CreditsText.secondaryTexts[0][0] = wrapTextToWidth(dataStream.readUTF(),196);
                    break;
                }
                case  83:
                {
                    CreditsText.secondaryTexts[0][1] = wrapTextToWidth(dataStream.readUTF(),196);
                    break;
                }
                case  84:
                {
                    CreditsText.secondaryTexts[1] = new String[6][];
                    // Same composition as the primary texts, but it starts with prefixB instead of
                    // prefixA.
                    CreditsText.secondaryTexts[1][0] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                
                case  85:
                {
                    CreditsText.secondaryTexts[1][1] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  86:
                {
                    CreditsText.secondaryTexts[1][2] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  87:
                {
                    CreditsText.secondaryTexts[1][3] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  88:
                {
                    CreditsText.secondaryTexts[1][4] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  89:
                {
                    CreditsText.secondaryTexts[1][5] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  90:
                {
                    CreditsText.secondaryTexts[2] = new String[6][];
                    CreditsText.secondaryTexts[2][0] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  91:
                {
                    CreditsText.secondaryTexts[2][1] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  92:
                {
                    CreditsText.secondaryTexts[2][2] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  93:
                {
                    CreditsText.secondaryTexts[2][3] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  94:
                {
                    CreditsText.secondaryTexts[2][4] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }
                case  95:
                {
                    CreditsText.secondaryTexts[2][5] = wrapTextToWidth(prefixB + dataStream.readUTF() + suffix + dataStream.readUTF(),196);
                    break;
                }





                case  96:
                {
                    // Two mode names and their two wrapped descriptions, four reads in all. These
                    // are the last entries read from the language file.
                    CreditsText.firstPersonModeNames = new String[]
                    {
                        dataStream.readUTF(),
                        dataStream.readUTF()
                    };
                    CreditsText.firstPersonModeTexts = new String[][]
                    {
                        wrapText(dataStream.readUTF()),
                        wrapText(dataStream.readUTF())
                    };
                    break;
                }


                case  97:
                {
                    prefixB = null;
                    prefixA = null;
                    suffix = null;
                    // The language stream is closed once all reads are done, and the splash images
                    // are dropped so their memory can be reclaimed.
                    dataStream.close();

                    publisherSplash = null;
                    splash40K = null;


                    // The quit prompts are fixed literals in five languages rather than entries
                    // from the language file. Game.quitPrompts must already have at least five
                    // slots.
                    Game.quitPrompts[0] = wrapText("Really quit?");
                    Game.quitPrompts[1] =  wrapText("Tu veux arr\u00eater ?");
                    Game.quitPrompts[2] = wrapText("Uscire?");
                    Game.quitPrompts[3] = wrapText("Wirklich beenden?");
                    Game.quitPrompts[4] = wrapText("\u00bfAbandonar?");
                    break;
                }


                case  99:
                {
                	// Gameplay's final loading step runs at stage 99, just before the default
                	// stage 100 that finishes loading.
                	Gameplay.finishLoading();
                    break;
                }

                default:
                    break;

            }
        }
        catch (Exception e)
        {
            // A stage that throws partway through its reads leaves the stream wherever it stopped,
            // so later stages read from that point on.
            loadError = true;
        }
        busy = false;

        // True only after the call that handled stage 100 raised loadStage to 101. At that point
        // the screen manager moves to screen 2 and the game to state 3.
        if (loadStage > 100)
        {
            screenManager.setScreen(2);
            Game.state = 3;

            return true;
        }

        return false;

    }

    /**
     * Wraps to 184 pixels in GameMenu.font and returns the newly allocated textLines array.
     */
    public static final String[] wrapText(String text)
    {
        wrapLines(text, 184, GameMenu.font);
        return textLines;

    }

    /**
     * Same as wrapText but with a caller-chosen pixel width, for example 144 or 196 in the loader.
     */
    public static final String[] wrapTextToWidth(String text, int width)
    {
        wrapLines(text, width, GameMenu.font);
        return textLines;

    }

    public static final void drawLines(Graphics g, String[] linesToDraw, Font drawFont, int drawX, int drawY, int alignment, int textColor, int textShadow)
    {
        // Lines are spaced by the font height plus 2 pixels. With a 12-pixel font, lines land at
        // drawY, drawY+14, drawY+28 and so on.
        for (int lineCount = 0; lineCount < linesToDraw.length; lineCount++)
        {
            drawOutlinedString(g, linesToDraw[lineCount], drawFont, drawX, drawY + (lineCount * (drawFont.getHeight() + 2)), alignment, textColor, textShadow);
        }
    }

    /**
     * Shared generator used by randomInt, seeded from the current time combined by OR with a
     * constant.
     */
    static Random random = new Random(((System.currentTimeMillis()) | 0xface0ffL));

    public static int shadowIndex;
    /**
     * Two shadow copies are drawn, one pixel up-left and one pixel down-right, and then the text
     * goes on top in its own color.
     */
    private static int[][] shadowOffsets = { { -1, -1 }, { 1, 1 } };

    public static final void drawOutlinedString(Graphics g, String textToDraw, Font textToDrawFont, int x, int y, int textAnchorPoint, int textColor, int textShadow)
    {
        // A null font falls back to the menu font, so callers can pass null to use the default.
        if (textToDrawFont == null) { textToDrawFont = GameMenu.font; }
        g.setFont(textToDrawFont);
        g.setColor(textShadow);
        for (shadowIndex = 0; shadowIndex < shadowOffsets.length; shadowIndex++)
        {
            g.drawString(textToDraw, x + shadowOffsets[shadowIndex][0], y + shadowOffsets[shadowIndex][1], textAnchorPoint);
        }
        g.setColor(textColor);
        g.drawString(textToDraw, x, y, textAnchorPoint);
    }
    
    public static final void drawSoftKeyLabels(Graphics g, int backLabel, int selectLabel)
    {
        // When mirrored is set, the select label goes to the bottom-left corner and the back label
        // to the bottom-right. Otherwise the sides are swapped. An index of -1 leaves that side
        // empty.
        if (GameAssets.mirrored)
        {
            if (selectLabel != -1)
            {
                GameAssets.drawOutlinedString(g, GameAssets.softKeyLabels[selectLabel], GameAssets.textFont, 2, 206, Graphics.BOTTOM|Graphics.LEFT, 0x9999FF, 0x44);
            }
            if (backLabel != -1)
            {
                GameAssets.drawOutlinedString(g, GameAssets.softKeyLabels[backLabel], GameAssets.textFont, 206, 206, Graphics.BOTTOM|Graphics.RIGHT, 0x9999FF, 0x44);
            }
        }
        else
        {
            if (selectLabel != -1)
            {
                GameAssets.drawOutlinedString(g, GameAssets.softKeyLabels[selectLabel], GameAssets.textFont, 206, 206, Graphics.BOTTOM|Graphics.RIGHT, 0x9999FF, 0x44);
            }
            if (backLabel != -1)
            {
                GameAssets.drawOutlinedString(g, GameAssets.softKeyLabels[backLabel], GameAssets.textFont, 2, 206, Graphics.BOTTOM|Graphics.LEFT, 0x9999FF, 0x44);
            }

        }
    }    


    /**
     * Key-state flags set by input code that is not part of this class. The soft-key flags are
     * cleared by the consume methods below.
     */
    static boolean keyLeft, keyRight, keyUp, keyDown, keyFire, key0
            , key1, key3, key4, key2, key6
            , key7, key8, key9, keyBack, leftSoftKey, rightSoftKey, keyStar, keyPound;

    /**
     * Default scroll area runs from 24 to 184, so creditsMid = 24 + (160 >> 1) = 104, the line
     * where text is brightest.
     */
    public static int clipTop = 24, clipBottom = 184, creditsY, creditsTargetY, creditsMid = clipTop + ((clipBottom - clipTop) >> 1), creditsAlpha;

    /**
     * The new clip bounds and midpoint stay in place for every later drawScrollingText call, not
     * just this one.
     */
    public static final void setScrollingTextArea(Graphics g, boolean skip, int top, int bottom)
    {
        clipTop = top;
        clipBottom = bottom;
        creditsMid = clipTop + ((clipBottom - clipTop) >> 1);
        drawScrollingText(g, skip);
    }

    /**
     * Draws the current textLines as credits scrolling up by one pixel per call, inside the clip
     * band. It reads textLines at draw time, so the text must be wrapped into it first.
     */
    public static final void drawScrollingText(Graphics g, boolean skip)
    {
        if (skip)
        {
            // Skipping draws nothing and resets the scroll so the text starts again from the
            // bottom edge.
            creditsTargetY = clipBottom;
            return;
        }
        g.setFont(GameMenu.font);
        try
        {
            g.setClip(0, clipTop, 208, clipBottom - clipTop);
            creditsY = creditsTargetY;
            // Holding up or down freezes the automatic scroll. This method does not move the text
            // in response to those keys.
            if (!keyUp && !keyDown)
            {
                --creditsTargetY;
            }

            for (int i = 0; i < textLines.length; i++)
            {
                // A line is drawn only while its top lies between 20 pixels above clipTop and
                // clipBottom, so lines entering or leaving are clipped rather than cut off
                // abruptly.
                if (creditsY > clipTop - 20 && creditsY < clipBottom)
                {
                    // lines fade out towards the edges of the clip area
                    creditsAlpha = 255 - ((((clipBottom - clipTop) > 156) ? (Math.abs(creditsMid - creditsY) << 1) : (Math.abs(creditsMid - creditsY) << 2)));

                    // Brightness drops by twice the distance from creditsMid in areas taller than
                    // 156 pixels and by four times otherwise. In the default 160-pixel band, a
                    // line at y 144 is 40 away, giving 255 - 80 = 175. The floor of 5 keeps far
                    // lines faintly visible instead of going negative.
                    if (creditsAlpha < 5)
                    {
                        creditsAlpha = 5;
                    }

                    g.setColor(creditsAlpha, creditsAlpha, creditsAlpha);
                    // Anchor 17 combines TOP and HCENTER, so each line is centred on x 104 of the
                    // 208-pixel screen.
                    g.drawString(textLines[i], 104, creditsY, 17);
                }

                creditsY += (GameMenu.font.getHeight() + 2);
                // Once the last line has moved 20 pixels above the top of the band, the target
                // resets to the bottom and the credits loop.
                if (i == (textLines.length - 1) && creditsY < clipTop - 20)
                {
                    creditsTargetY = clipBottom;
                }
                // Lines further down are all lower still, so drawing stops at the first one below
                // the band.
                if (creditsY > clipBottom)
                {
                    break;
                }
            }

        }
        catch (Exception e)
        {
        }
        // Restores a clip covering the full 208 by 208 screen for whatever is drawn next.
        g.setClip(0, 0, 208, 208);
    }


    // Splits text into lines no wider than tw; '^' forces a line break.
    // wrapPositions holds start/end pairs, -5 marks a hyphenated break and -1 ends the list.
    public static final void wrapLines(String textToWrap, int width, Font font)
    {
        // The first pass walks the text once and records boundaries in wrapPositions. The second
        // pass turns them into trimmed substrings. Any exception, including the one an empty
        // string raises on its first substring call, gives the single line "ERROR".
        try
        {

            wrapCursor = 0;
            wrapSpace = 0;
            wrapLineStart = 0;
            wrapDone = false;
            wrapLineCount = 0;
            wrapIndexA = 0;
            while (!wrapDone)
            {
                // A space counts as a break point only if it is not the last character. A trailing
                // space is measured like any other character.
                if (textToWrap.substring(wrapCursor, wrapCursor + 1).equals(" ") && wrapCursor + 1 < textToWrap.length())
                {
                    wrapSpace = wrapCursor++;
                }
                else if (textToWrap.substring(wrapCursor, wrapCursor + 1).equals("^"))
                {
                    // A '^' forces a break at its own position. The caret itself is left out of
                    // both neighbouring lines.
                    wrapSpace = wrapCursor;
                    wrapForced = true;
                }
                else
                    if (font.stringWidth(textToWrap.substring(wrapLineStart, wrapCursor)) < width)
                    {
                        if (wrapCursor + 1 < textToWrap.length())
                        {
                            ++wrapCursor;
                        }
                        else
                        {
                            // At the last character the whole remainder becomes the final line and
                            // the walk ends.
                            wrapBreak = true;
                            wrapDone = true;
                        }
                    }
                    else
                    {
                        wrapBreak = true;
                    }
                if (wrapBreak || wrapForced)
                {
                    // Every break records the line start and adds one to the line count that sizes
                    // the output array.
                    wrapPositions[wrapIndexA++] = wrapLineStart;
                    ++wrapLineCount;

                    if (wrapForced)
                    {
                        // After a forced break the next line starts just past the '^'. For
                        // example, "A^^B" gives the lines "A", "" and "B".
                        wrapPositions[wrapIndexA++] = wrapCursor;
                        if (wrapCursor + 1 < textToWrap.length())
                        {
                            ++wrapCursor;
                        }
                        wrapForced = false;
                        wrapLineStart = wrapCursor;


                    }
                    else if (wrapDone)
                    {
                        // The final line ends after the last character and is followed by the -1
                        // terminator that stops the second pass.
                        wrapPositions[wrapIndexA++] = wrapCursor + 1;
                        wrapPositions[wrapIndexA++] = -1;
                    }
                    else if (wrapSpace <= wrapLineStart)
                    {
                        // If no space lies beyond the line start, the word is cut at the cursor
                        // and -5 tells the second pass to append "-". The next line then starts at
                        // that same cursor.
                        wrapPositions[wrapIndexA++] = wrapCursor;
                        wrapPositions[wrapIndexA++] = -5;

                        wrapLineStart = wrapCursor;
                    }
                    else
                    {
                        // Otherwise the line ends at the last space and the next one starts at
                        // that space, whose leading blank trim removes later. Example: "AB CD" at
                        // a width where "AB " does not fit gives "AB" and "CD".
                        wrapPositions[wrapIndexA++] = wrapSpace;


                        wrapLineStart = wrapSpace;
                    }
                    wrapBreak = false;
                }
            }

            // Sized by the counted lines. The -5 markers add no entries because they only extend
            // the previous line.
            textLines = new String[wrapLineCount];
            wrapLineCount = 0;
            wrapIndexA = 0;
            wrapDone = false;
            while (wrapPositions[wrapIndexA] != -1)
            {
                if (wrapPositions[wrapIndexA] == -5)
                {
                    // Appends the hyphen to the line just emitted for a mid-word break.
                    textLines[wrapLineCount - 1] = new StringBuffer().append(textLines[wrapLineCount - 1]).append("-").toString();
                    ++wrapIndexA;
                }
                else
                {
                    // Trimming drops the space that starts each line broken at a space, along with
                    // any other edge blanks.
                    textLines[wrapLineCount++] = textToWrap.substring(wrapPositions[wrapIndexA], wrapPositions[wrapIndexA + 1]).trim();
                    wrapIndexA += 2;
                }
            }

        }
        catch (Exception e)
        {
            textLines = new String[]
            {
                "ERROR"
            };
        }

    }

    /**
     * Returns true once per press and clears the flag, so one press is not handled twice.
     */
    public static final boolean consumeLeft()
    {
        if (GameAssets.leftSoftKey)
        {
            GameAssets.leftSoftKey = false;
            return true;
        }
        return false;
    }
    public static final boolean consumeRight()
    {
        if (GameAssets.rightSoftKey)
        {
            GameAssets.rightSoftKey = false;
            return true;
        }
        return false;
    }


    /**
     * Reports the select action: the left soft key when mirrored is set and the right one
     * otherwise, matching where drawSoftKeyLabels puts the select label.
     */
    public static final boolean consumeSelectKey()
    {
        if (GameAssets.mirrored)
        {
            if (GameAssets.leftSoftKey)
            {
                GameAssets.leftSoftKey = false;
                return true;
            }
        }
        else
        {
            if (GameAssets.rightSoftKey)
            {
                GameAssets.rightSoftKey = false;
                return true;
            }
        }
        return false;
    }
    /**
     * Reports the back action, the opposite soft key to select. Only the matching flag is cleared,
     * so a press of the other key stays pending.
     */
    public static final boolean consumeBackKey()
    {
        if (GameAssets.mirrored)
        {
            if (GameAssets.rightSoftKey)
            {
                GameAssets.rightSoftKey = false;
                return true;
            }
        }
        else
        {
            if (GameAssets.leftSoftKey)
            {
                GameAssets.leftSoftKey = false;
                return true;
            }
        }
        return false;
    }


}
