/*
 * Acts as the game's global static hub: it loads images, sprites and localized text in numbered
 * stages, plays looping music and one-shot sound effects, wraps and draws outlined text, scrolls
 * fading credits, eases the camera scroll, latches soft-key presses and animates a starfield.
 * Loading is driven by repeated loadNextAsset calls, one stage per call, first building sprites
 * and then reading the selected language file string by string, in a fixed order, through the
 * shared dataStream. All text wrapping runs through layoutText, whose result lands in the shared
 * wrappedLines field. wrapLines returns that field and drawCredits draws it, so the credits show
 * whatever was wrapped last. playSfx and stopSfx share currentSfx, sfxLocked and sfxTimer, and
 * each consume method clears the soft-key flag it reports. drawStars checks loadStage, so the
 * moving stars appear only after loading has passed its last stage.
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

/**
 * Every member except the empty constructor is static, so all callers share one copy of this
 * state.
 */
public final class GameAssets {

    /**
     * Type ids returned by effects.addType at load stage 17; they keep their default of 0 until
     * that stage has run.
     */
    public static int effectIdle;
    /**
     * When true, drawSoftKeyLabels and consumeLeftPosition/consumeRightPosition swap which
     * soft-key flag and which screen corner belong to which side.
     */
    public static boolean softKeysSwapped = false;
    /**
     * Receives the menu, difficulty, score, list and story texts read by the language stages; its
     * font is also the default for wrapping and outlined drawing.
     */
    public static MenuScreen textData = new MenuScreen();
    public static ScreenManager screenManager = new ScreenManager();
    public static int effectCrit;
    public static int effectRed;
    public static SpriteSystem effects = new SpriteSystem();
    public static int effectShot;
    public static int effectHit;
    /**
     * Current camera offset, moved toward scrollTargetX/scrollTargetY by updateScroll, which never
     * leaves either value below 0.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static AnimatedSprite scoreFont;
    /**
     * Indexed 0..2; stage 6 fills standingSprites and stage 7 fills marineSprites, one sheet per
     * slot.
     */
    public static AnimatedSprite marineSprites[] = new AnimatedSprite[3];
    public static AnimatedSprite standingSprites[] = new AnimatedSprite[3];
    public static AnimatedSprite genestealerSprite;
    public static AnimatedSprite genestealerStanding;
    public static AnimatedSprite blipSprite;
    public static AnimatedSprite catSprite;
    public static AnimatedSprite iconOn;
    public static AnimatedSprite iconOff;
    public static AnimatedSprite capIcons;
    public static AnimatedSprite tsmBorder;
    public static AnimatedSprite gsBorder;
    public static AnimatedSprite apcp;
    public static Image tacmapBackground;
    public static AnimatedSprite crosshair;
    public static AnimatedSprite tacmapIcons;
    public static AnimatedSprite tacmapFlames;
    public static AnimatedSprite campaignIcons;
    public static AnimatedSprite campaignExtras;
    public static Image splashPublisher;
    public static Image splash40K;
    public static Image spareImage;
    public static Image splashLogo;
    public static AnimatedSprite arrows;
    public static AnimatedSprite tickCross;
    /**
     * Held-key flags; drawCredits reads keyUp and keyDown and stops the credit scroll while either
     * is true.
     */
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUp;
    static boolean keyDown;
    static boolean fireHeld;
    static boolean key0;
    static boolean key1;
    static boolean key3;
    static boolean key4;
    static boolean key2;
    static boolean key6;
    static boolean key7;
    static boolean key8;
    static boolean key9;
    static boolean keyBack;
    /**
     * One-shot soft-key latches; the consume methods below clear a flag when they report it, so
     * each press is acted on only once.
     */
    static boolean leftSoftPressed;
    static boolean rightSoftPressed;
    static boolean keyStar;
    static boolean keyPound;
    /**
     * Output of the most recent layoutText call. Each call allocates a new array, so arrays handed
     * out earlier by wrapLines are not overwritten when text is wrapped again.
     */
    public static String wrappedLines[];
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;
    public static Player musicPlayer;
    public static boolean musicPlaying;
    /**
     * Seeded from the clock combined by bitwise OR with a fixed constant; randomInt is the only
     * reader here.
     */
    static Random random = new Random(System.currentTimeMillis() | 0xface0ffL);
    /**
     * Starts the looping theme if music is enabled, building the MIDI player on first use. Any
     * MediaException or IOException ends the call quietly, with musicPlaying left false.
     */
    public static final void startMusic(){
        if(!musicEnabled){
            return;
        }
        // The player is built once and then reused; if building fails before the assignment,
        // musicPlayer stays null and the next call tries again.
        if(musicPlayer == null){
            try{
                // Reuses the shared resourceStream field, which load stage 44 and playSfx also
                // overwrite.
                resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/theme.mid");
                musicPlayer = Manager.createPlayer(resourceStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);//loop forever
                musicPlaying = false;
            }
            catch(MediaException mediaerror){
                return;
            }
            catch(IOException ioerror){
                return;
            }
        }
        // Calling start again after stopMusic resumes the same player; musicPlaying becomes true
        // only when the player reports the started state.
        try{
            musicPlayer.start();
            if(musicPlayer.getState() == 400){//STARTED
                musicPlaying = true;
            }
        }
        catch(MediaException error){
            return;
        }
    }
    /**
     * Stops the theme without releasing the player, so a later startMusic reuses it. Nothing
     * happens if music was never created.
     */
    public static final void stopMusic(){
        try{
            if(musicPlayer != null){
                musicPlayer.stop();
                musicPlaying = false;
            }
        }
        catch(MediaException error){
            return;
        }
    }
    /**
     * Returns a value in 0..i-1 for positive i, and 0 when i is 0, which avoids a division by zero
     * in the remainder.
     */
    public static final int randomInt(int i){
        if(i == 0){
            return 0;
        }
        int k;
        // Java's % keeps the sign of the dividend, so negative draws are shifted up: nextInt
        // giving -7 with i = 5 yields -2, then 3.
        if((k = random.nextInt() % i) < 0){
            k += i;
        }
        return k;
    }
    /**
     * Scroll targets use -1 as "idle"; setting a target of 0 or more starts easing on the next
     * updateScroll call.
     */
    public static int scrollTargetX;
    public static int scrollStepX;
    public static int scrollDistX;
    public static int scrollTargetY;
    public static int scrollStepY;
    public static int scrollDistY;
    /**
     * Moves the camera one step per call toward each active target, with steps that shrink as the
     * distance shrinks, giving an ease-out. Example from 120 to 0: 120, 92, 76, 62, 50, 38, 28,
     * 18, 10, 4, 2, 1, 0, so twelve calls, after which the target resets to -1.
     */
    public static final void updateScroll(){
        if(scrollTargetX > -1){
            scrollDistX = Math.abs(scrollX - scrollTargetX);
            // Every step in this table is smaller than the distance that selects it (a distance of
            // 1 or 2 gives a step of 1), so the position never overshoots and always lands exactly
            // on the target.
            if(scrollDistX > 112){
                scrollStepX = 28;
            } else if(scrollDistX > 96){
                scrollStepX = 20;
            } else if(scrollDistX > 80){
                scrollStepX = 16;
            } else if(scrollDistX > 64){
                scrollStepX = 14;
            } else if(scrollDistX > 48){
                scrollStepX = 12;
            } else if(scrollDistX > 24){
                scrollStepX = 10;
            } else if(scrollDistX > 16){
                scrollStepX = 8;
            } else if(scrollDistX > 8){
                scrollStepX = 6;
            } else if(scrollDistX > 4){
                scrollStepX = 4;
            } else if(scrollDistX > 2){
                scrollStepX = 2;
            } else{
                scrollStepX = 1;
            }
            if(scrollX > scrollTargetX){
                scrollX -= scrollStepX;
            } else
                if(scrollX < scrollTargetX){
                scrollX += scrollStepX;
            }
            // Keeps the offset non-negative. A negative target also ends at 0 here, while the
            // reset below needs an exact match with the target.
            if(scrollX < 0){
                scrollX = 0;
            }
            // Reaching the target switches the axis back to idle, so later calls skip the step
            // calculation until a new target is set.
            if(scrollX == scrollTargetX){
                scrollTargetX = -1;
            }
        }
        // Same easing for the vertical axis, handled independently, so the two axes can finish on
        // different calls.
        if(scrollTargetY > -1){
            scrollDistY = Math.abs(scrollY - scrollTargetY);
            if(scrollDistY > 112){
                scrollStepY = 28;
            } else if(scrollDistY > 96){
                scrollStepY = 20;
            } else if(scrollDistY > 80){
                scrollStepY = 16;
            } else if(scrollDistY > 64){
                scrollStepY = 14;
            } else if(scrollDistY > 48){
                scrollStepY = 12;
            } else if(scrollDistY > 24){
                scrollStepY = 10;
            } else if(scrollDistY > 16){
                scrollStepY = 8;
            } else if(scrollDistY > 8){
                scrollStepY = 6;
            } else if(scrollDistY > 4){
                scrollStepY = 4;
            } else if(scrollDistY > 2){
                scrollStepY = 2;
            } else{
                scrollStepY = 1;
            }
            if(scrollY > scrollTargetY){
                scrollY -= scrollStepY;
            } else
                if(scrollY < scrollTargetY){
                scrollY += scrollStepY;
            }
            if(scrollY < 0){
                scrollY = 0;
            }
            if(scrollY == scrollTargetY){
                scrollTargetY = -1;
            }
        }
    }
    /**
     * Index of the next stage loadNextAsset will run. Passing 100 marks loading as finished, and
     * drawStars checks this too.
     */
    public static int loadStage = 0;
    /**
     * Set by any exception inside a stage. The stage is not retried; the counter still advances
     * past it.
     */
    public static boolean loadFailed = false;
    public static boolean introSkipped = false;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    /**
     * Re-entry guard: a call that arrives while a stage is running returns false at once without
     * touching the counter.
     */
    private static boolean loadInProgress = false;
    /**
     * Runs exactly one loading stage per call and then advances loadStage. It returns true once
     * the counter passes 100, after switching screenManager to state 2 and GameScreen.phase to 3;
     * from then on every call returns true. Stages must run in increasing order, because later
     * text stages continue reading the stream opened at stage 44 and fill arrays allocated by
     * earlier stages.
     */
    public static final boolean loadNextAsset(){
        if(loadInProgress){
            return false;
        }
        loadInProgress = true;
        try{
            switch(loadStage){
                // Numbers without a case, such as 2, 15, 96 and 98..100, do no work and only
                // advance the counter.
                default:
                break;

                // Bootstrap.init runs before the first images are created; the two splash images
                // loaded here are released again at stage 97.
                case 0:
                    Bootstrap.init();
                    splashPublisher = Image.createImage("/splashTHQ.png");
                    splash40K = Image.createImage("/splash40K.png");
                break;
                case 1:
                    splashLogo = Image.createImage("/splashLogo.png");
                    break;

                case 3:
                    arrows = new AnimatedSprite("/arrows.png", 2, 1, 8, 8);
                break;
                case 4:
                    tickCross = new AnimatedSprite("/tickcross.png", 1, 3, 16, 16);
                break;
                case 5:
                    TileRenderer.tileSheet = Image.createImage("/tiles.png");
                    break;
                case 6:
                    standingSprites[0] = new AnimatedSprite("/spriteTSM_STANDING.png", 1, 1, 40, 40, 20, 20);
                    standingSprites[1] = new AnimatedSprite("/spriteTSM_STANDING2.png", 1, 1, 40, 40, 20, 20);
                    standingSprites[2] = new AnimatedSprite("/spriteTSM_STANDING3.png", 1, 1, 40, 40, 20, 20);
                    break;
                case 7:
                    // The three marine sheets share the same sequence table; each inner array is
                    // one sequence selectable by index.
                    marineSprites[0] = new AnimatedSprite("/spriteTSM_MARINE.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[0].sequences = (new int[][] {
                        new int[] {0, 1, 2, 3, 4, 5, 6, 7}, new int[] {7, 7, 8, 8, 9, 9, 8, 8, 9, 9,
                        8, 8, 9, 9}, new int[] {10, 10, 11, 11, 12, 12, 13, 13}
                    });
                    marineSprites[1] = new AnimatedSprite("/spriteTSM_SERGEANT.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[1].sequences = (new int[][] {
                        new int[] {0, 1, 2, 3, 4, 5, 6, 7}, new int[] {7, 7, 8, 8, 9, 9, 8, 8, 9, 9,
                        8, 8, 9, 9}, new int[] {10, 10, 11, 11, 12, 12, 13, 13}
                    });
                    marineSprites[2] = new AnimatedSprite("/spriteTSM_FLAMER.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[2].sequences = (new int[][] {
                        new int[] {0, 1, 2, 3, 4, 5, 6, 7}, new int[] {7, 7, 8, 8, 9, 9, 8, 8, 9, 9,
                        8, 8, 9, 9}, new int[] {10, 10, 11, 11, 12, 12, 13, 13}
                    });
                    break;
                case 8:
                    genestealerStanding = new AnimatedSprite("/spriteGS_STANDING.png", 1, 1, 40, 40, 20, 20);
                    // The genestealer sprite gets only two sequences, unlike the three given to
                    // the marines.
                    genestealerSprite = new AnimatedSprite("/spriteGS.png", 4, 4, 40, 40, 20, 20);
                    genestealerSprite.sequences = (new int[][] {
                        new int[] {0, 0, 1, 2, 3, 4, 5, 6, 7, 7}, new int[] {8, 8, 9, 9, 10, 10, 11, 11, 12, 12,
                        13, 13, 14, 14, 15, 15}
                    });
                    break;
                case 9:
                    blipSprite = new AnimatedSprite("/blip.png", 2, 2, 40, 40, 20, 20);
                    blipSprite.sequences = (new int[][] {
                        new int[] {3, 3, 3, 3, 3, 0, 0, 1, 1, 2, 2}
                    });
                    break;
                case 10:
                    tsmBorder = new AnimatedSprite("/tsmBorderTOP.png", 1, 1, 88, 24, 0, 0);
                    break;
                case 11:
                    gsBorder = new AnimatedSprite("/gsBorderTOP.png", 1, 1, 88, 24, 0, 0);
                    break;
                case 12:
                    tacmapBackground = Image.createImage("/tacmapBG.png");
                    break;
                case 13:
                    crosshair = new AnimatedSprite("/sh_tacscrcrosshair.png", 7, 1, 32, 32, 16, 16);
                    crosshair.sequences = (new int[][] {
                        new int[] {
                            0
                        }, new int[] {
                            1, 1, 2, 2, 3, 3
                        }, new int[] {
                            4, 4, 5, 5, 6, 6
                        }
                    });
                    // Sequence 0 is the single-entry one, so the crosshair starts out static.
                    crosshair.setSequence(0);
                    break;
                case 14:
                    apcp = new AnimatedSprite("/apcp.png", 2, 1, 17, 20, 16, 19);
                    break;
                case 16:
                    capIcons = new AnimatedSprite("/iconsCAP.png", 2, 1, 32, 7, 0, 0);
                    capIcons.sequences = (new int[][] {
                        new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                            0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 
                            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
                            1, 1
                        }
                    });
                    break;
                case 17:
                    // Sets typeCount before registering six types in order; each addType call
                    // returns an id, and the first five ids are stored in the effect* fields.
                    effects.typeCount = 23;
                    effectIdle = effects.addType(3, 4, 5, 50, 153, 42, 253, 70, 0, 137, 10);
                    effectShot = effects.addType(3, 4, 5, 50, 220, 220, 255, 75, 75, 100, 10);
                    effectRed = effects.addType(3, 1, 9, 3, 255, 0, 0, 255, 255, 0, 10);
                    effectHit = effects.addType(3, 0, 9, 3, 153, 42, 253, 0, 20, 40, 10);
                    effectCrit = effects.addType(3, 0, 9, 3, 150, 25, 25, 50, 10, 10, 10);
                    effects.addType(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10); 
                    break;
                case 18:
                    iconOn = new AnimatedSprite("/iconsON.png", 4, 4, 32, 32, 0, 0);
                    break;
                case 19:
                    iconOff = new AnimatedSprite("/iconsOFF.png", 4, 4, 32, 32, 0, 0);
                    break;
                case 20:
                    tacmapIcons = new AnimatedSprite("/tacmapIcons.png", 5, 1, 16, 16, 0, 0);
                    break;
                case 21:
                    tacmapFlames = new AnimatedSprite("/tacmapFlames.png", 3, 1, 40, 40, 0, 0);
                    tacmapFlames.sequences = (new int[][] {
                        new int[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2}
                    });
                    break;
                case 22:
                    catSprite = new AnimatedSprite("/CAT.png", 1, 1, 40, 40, 20, 20);
                    break;
                case 23:
                    campaignIcons = new AnimatedSprite("/campaign.png", 6, 1, 16, 16, 0, 0);
                    break;
                case 24:
                    campaignExtras = new AnimatedSprite("/campaignExtras.png", 3, 1, 8, 8, 0, 0);
                    break;
                case 25:
                    scoreFont = new AnimatedSprite("/sh_raycast_scorefont.png", 10, 1, 8, 16, 0, 0);
                // Jumps the counter so that, after the increment at the end, the next call runs
                // stage 44 and skips 26..43.
                loadStage = 43;
                break;
                
                // Opens the language file selected by GameScreen.selectedLanguage. Every later
                // text stage reads from this stream in strict order, so adding or reordering
                // strings in the file must be matched here.
                case 44:
                    try {
                        // Builds a path of the form /lang/<code>.lng, using the code from
                        // GameScreen.languageCodes.
                        resourceStream = textData.getClass().getResourceAsStream(
                            (new StringBuffer())
                            .append("/lang/")
                            .append(GameScreen.languageCodes[GameScreen.selectedLanguage])
                            .append(".lng")
                            .toString()
                        );
                        new InputStreamReader(resourceStream);
                        dataStream = new DataInputStream(resourceStream);
                    } catch(Exception dam) {
                        // Any exception while opening the chosen language falls back to the
                        // English file. An exception here is not caught locally and is handled by
                        // the outer catch, which sets loadFailed.
                        resourceStream = textData.getClass().getResourceAsStream("/lang/en.lng");
                        new InputStreamReader(resourceStream);
                        dataStream = new DataInputStream(resourceStream);
                    }
                    System.gc();
                    

                    break;
                
                case 45:
                    // The first string of the block is wrapped but not stored in menuLabels;
                    // reading it moves the stream past it to the strings that follow.
                    wrapLines(dataStream.readUTF());
                    // Java evaluates array initializers left to right, so the 24 reads below fill
                    // the groups in file order. The group sizes are 7 (its first entry a fixed
                    // empty string), 4, 1, 5, 4 and 4.
                    textData.menuLabels = (new String[][][] {
                        new String[][] {
                            new String[] {
                                ""
                            },
                            wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()),
                            wrapLines(dataStream.readUTF())
                        }, new String[][] {
                            wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF())
                        }, new String[][] {
                            wrapLines(dataStream.readUTF())
                        }, new String[][] {
                            wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF())
                        }, new String[][] {
                            wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF())
                        }, new String[][] {
                            wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF())
                        }
                    });
                    break;
                    
                case 46:
                    // Reads 15 strings: three difficulty names, eleven unwrapped soft-key labels
                    // and one wrapped score text.
                    textData.difficultyNames = new String [] {
                        dataStream.readUTF(),
                        dataStream.readUTF(),
                        dataStream.readUTF()
                    };

                    // These are the labels drawSoftKeyLabels indexes, so its arguments must stay
                    // within 0..10 or be -1.
                    menuLabels = new String [] {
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
                    textData.scoreList = wrapLines(dataStream.readUTF());
                    break;

                case 47:
                    textData.listOne = wrapLines(dataStream.readUTF());
                    textData.listTwo = wrapLines(dataStream.readUTF());
                    break;

                case 48:
                    textData.listThree = wrapLines(dataStream.readUTF());
                    // The version string from SpaceHulkMidlet is appended to the page text before
                    // wrapping, so it appears on that page's last line.
                    textData.pageList = wrapLines(new StringBuffer().append(dataStream.readUTF()).append(SpaceHulkMidlet.version).toString());
                    break;

                case 49:
                    // Fixed credit text not taken from the language file. Each ^ forces a line
                    // break in layoutText, and ^^ produces an empty line between entries.
                    textData.storyList = wrapLines("Northgate Interactive^^Alex Carter^General Manager EMEA^^Jordan Blake^Head of Production^^Morgan Lee^Producer^^Casey Reed^Producer^^Riley Stone^Producer^^Taylor Quinn^Producer^^Jamie Ford^Marketing Manager^^Sam Ellis^PR Manager^^Drew Parker^Product Marketing Manager^^Robin Hayes^QA Lead^^Avery Lane^QA Technician^^Cameron Shaw^QA Technician^^Peyton Cole^QA Technician^^Test Partner Ltd^Jesse Grant^Skyler Brooks^Rowan Price^^Special thanks to Kendall Moss");
                    textData.storyPartTwo = wrapLines("Ironvale Miniatures^^Licensing Manager^Harper Wells^^Product Manager - Licensing^Marlowe^^Licensing Coordinator^Blair Hudson");
                    break;

                case 50:
                    // Waits for the splash: the guard is released and the call returns before the
                    // counter moves, so this stage repeats on each call until the elapsed time
                    // reaches GameScreen.splashTimeout.
                    if((System.currentTimeMillis() - GameScreen.splashStartTime) < GameScreen.splashTimeout){
                        loadInProgress = false;
                        return false;
                    }
                    textData.storyPartThree = wrapLines(dataStream.readUTF());
                    System.gc();
                    // Unless the intro was skipped, this stage also moves GameScreen.phase to 2
                    // and starts the theme music.
                    if(!introSkipped){
                        GameScreen.phase = 2;
                        startMusic();
                        System.gc();
                    }
                    break;
                    
                case 51:
                    // Stages 51 to 55 each read one unwrapped string into a MissionController
                    // label.
                    MissionController.endMessage = dataStream.readUTF();
                    break;
                    
                case 52:
                    MissionController.objectiveText = dataStream.readUTF();
                    break;
                    
                case 53:
                    MissionController.turnLabel = dataStream.readUTF();
                    break;
                    
                case 54:
                    MissionController.primaryLabel = dataStream.readUTF();
                    break;
                    
                case 55:
                    MissionController.secondaryLabel = dataStream.readUTF();
                    break;

                // Wraps 17 strings to 112 pixels, narrower than the default 152 used by wrapLines.
                case 56:                     MissionController.menuLabels = (new String[][] {
                    wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112),
                    wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112),
                    wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112), wrapLinesToWidth(dataStream.readUTF(), 112)
                });
                    break;

                case 57:
                    // Eight popup texts, wrapped at the default width of 152.
                    MissionController.popupTexts = (new String[][] {
                        wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF()),
                        wrapLines(dataStream.readUTF()), wrapLines(dataStream.readUTF())
                    });
                    break;
                   
                case 58:
                   // The outer array is allocated here and filled over stages 58 to 60, so those
                   // stages depend on running in sequence.
                   MissionController.rowDialogs = new String[3][];
                   MissionController.rowDialogs[0] = wrapLines(dataStream.readUTF());
                break;
                case 59:
                   MissionController.rowDialogs[1] = wrapLines(dataStream.readUTF());
                break;
                case 60:
                   MissionController.rowDialogs[2] = wrapLines(dataStream.readUTF());
                break;
                
                 case 61:
                   // Three row headers, stored unwrapped.
                   MissionController.rowHeaders = new String[] {
                       dataStream.readUTF(),
                       dataStream.readUTF(),
                       dataStream.readUTF()
                   };
                   break;
                   
                case 62:
                    // Reads 18 strings into three rows of 4, 7 and 7 entries.
                    MissionController.cellTexts = (new String[][] {
                        new String[] {
                            dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF()
                        },
                        new String[] {
                            dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(),
                            dataStream.readUTF()
                        },
                        new String[] {
                            dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(),
                            dataStream.readUTF()
                        }
                    });
                    break;
                    
                case 63:
                    // Stages 63 to 66 each read a pair of end-of-game texts wrapped to 164 pixels.
                    // At stage 66 the side-1 text is read before the side-0 one, which must match
                    // the file.
                    MissionController.tutorialWinText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    MissionController.tutorialLossText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 64:
                    MissionController.side0WinBothText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    MissionController.side1WinBothText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 65:
                    MissionController.side0WinText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    MissionController.side1WinText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 66:
                    MissionController.side1WinGsText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    MissionController.side0WinGsText = wrapLinesToWidth(dataStream.readUTF(), 164);
                    System.gc();
                    break;
                    
                case 67:
                    // Allocates the briefing table in stages: row 0 has 3 entries, while rows 1
                    // and 2 are allocated with 6 entries at stages 70 and 76. Each entry is filled
                    // by its own stage.
                    MissionController.briefingsMain = new String[3][][];
                    MissionController.briefingsMain[0] = new String[3][];
                    MissionController.briefingsMain[0][0] = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 68:
                    MissionController.briefingsMain[0][1] = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                case 69:
                    MissionController.briefingsMain[0][2] = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 70:
                    // Reads three shared fragments once; stages 70 to 95 wrap them around pairs of
                    // file strings, and stage 97 drops them.
                    labelPrefixA = dataStream.readUTF();
                    labelPrefixB = dataStream.readUTF();
                    labelSuffix = dataStream.readUTF();
                    MissionController.briefingsMain[1] = new String[6][];
                    // Each entry is built as labelPrefixA + first string + labelSuffix + second
                    // string before wrapping to 164 pixels. For example, "P" + "one" + "S" + "two"
                    // gives "ProneStwo"; each of these stages consumes two strings.
                    MissionController.briefingsMain[1][0] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 71:
                    MissionController.briefingsMain[1][1] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 72:
                    MissionController.briefingsMain[1][2] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 73:
                    MissionController.briefingsMain[1][3] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 74:
                    MissionController.briefingsMain[1][4] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 75:
                    MissionController.briefingsMain[1][5] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 76:
                    // Row 2 follows the same pattern as row 1, with its own six-entry array
                    // allocated in its first stage.
                    MissionController.briefingsMain[2] = new String[6][];
                    MissionController.briefingsMain[2][0] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 77:
                    MissionController.briefingsMain[2][1] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 78:
                    MissionController.briefingsMain[2][2] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 79:
                    MissionController.briefingsMain[2][3] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 80:
                    MissionController.briefingsMain[2][4] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 81:
                    MissionController.briefingsMain[2][5] = wrapLinesToWidth(new StringBuffer().append(labelPrefixA).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 82:
                    // The alternate briefing table mirrors briefingsMain, but row 0 has only 2
                    // entries, and rows 1 and 2 use labelPrefixB in place of labelPrefixA.
                    MissionController.briefingsAlt = new String[3][][];
                    MissionController.briefingsAlt[0] = new String[2][];
                    MissionController.briefingsAlt[0][0] = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 83:
                    MissionController.briefingsAlt[0][1] = wrapLinesToWidth(dataStream.readUTF(), 164);
                    break;
                    
                case 84:
                    // From here through stage 95, each stage consumes two strings around
                    // labelPrefixB and labelSuffix.
                    MissionController.briefingsAlt[1] = new String[6][];
                    MissionController.briefingsAlt[1][0] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 85:
                    MissionController.briefingsAlt[1][1] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 86:
                    MissionController.briefingsAlt[1][2] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 87:
                    MissionController.briefingsAlt[1][3] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 88:
                    MissionController.briefingsAlt[1][4] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 89:
                    MissionController.briefingsAlt[1][5] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 90:
                    MissionController.briefingsAlt[2] = new String[6][];
                    MissionController.briefingsAlt[2][0] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 91:
                    MissionController.briefingsAlt[2][1] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 92:
                    MissionController.briefingsAlt[2][2] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 93:
                    MissionController.briefingsAlt[2][3] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 94:
                    MissionController.briefingsAlt[2][4] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;
                    
                case 95:
                    MissionController.briefingsAlt[2][5] = wrapLinesToWidth(new StringBuffer().append(labelPrefixB).append(dataStream.readUTF()).append(labelSuffix).append(dataStream.readUTF()).toString(), 164);
                    break;

                case 97:
                   // Last working stage: it drops the temporary fragments and both splash images
                   // and closes the language stream. After this, no text stage can run again
                   // without reopening the stream.
                   labelPrefixB = null;
                   labelPrefixA = null;
                   labelSuffix = null;
                   dataStream.close();
                   splashPublisher = null;
                   splash40K = null;
                   // Fills five quit-confirmation prompts from fixed strings, one per language
                   // slot, wrapped at the default width.
                   GameScreen.localizedStrings[0] = wrapLines("Really quit?");
                   GameScreen.localizedStrings[1] = wrapLines("Tu veux arr\u00eater ?");
                   GameScreen.localizedStrings[2] = wrapLines("Uscire?");
                   GameScreen.localizedStrings[3] = wrapLines("Wirklich beenden?");
                   GameScreen.localizedStrings[4] = wrapLines("\u00bfAbandonar?");
                    break;
            }
        } catch(Exception error) {
            loadFailed = true;
        }
        loadInProgress = false;
        // The call that runs stage 100 raises the counter to 101 and reports completion; later
        // calls repeat the state switch and also return true.
        if(++loadStage > 100) {
            screenManager.setState(2);
            GameScreen.phase = 3;
            return true;
        }
        return false;
    }
    /**
     * Temporary fragments that exist only between stages 70 and 97.
     */
    private static String labelPrefixA;
    private static String labelPrefixB;
    private static String labelSuffix;
    public static boolean textPrepared = false;
    /**
     * Only raises the flag; no text is prepared here.
     */
    public static final void prepareText(){
        textPrepared = true;
    }
    /**
     * Wraps s to 152 pixels using the font held by textData and returns the new wrappedLines
     * array.
     */
    public static final String[] wrapLines(String s){
        layoutText(s, 152, textData.font);
        return wrappedLines;
    }
    /**
     * Same as wrapLines, with the maximum line width in pixels passed in as i.
     */
    public static final String[] wrapLinesToWidth(String s, int i){
        layoutText(s, i, textData.font);
        return wrappedLines;
    }
    /**
     * Draws each line below the previous one, spaced by font height plus 2 pixels, with the same
     * outline as drawOutlinedString.
     */
    public static final void drawLines(Graphics g, String lines[], Font font, int x, int y, int anchor, int color, int colorOutline){
        for(int i = 0; i < lines.length; i++) {
            drawOutlinedString(g, lines[i], font, x, y + i * (font.getHeight() + 2), anchor, color, colorOutline);
        }
    }
    /**
     * A small, plain, proportional MIDP font, used here for the soft-key labels.
     */
    public static Font creditsFont = Font.getFont(64, 0, 8);
    public static int shadowIndex;
    /**
     * Draws an 8-neighbour outline by painting the string in colorOutline at each offset in
     * shadowOffsets, then paints it once more in color on top. A null font falls back to the
     * textData font.
     */
    public static final void drawOutlinedString(Graphics g, String s, Font font, int x, int y, int anchor, int color, int colorOutline){
        if(font == null) {
            font = textData.font;
        }
        g.setFont(font);
        g.setColor(colorOutline);
        for(shadowIndex = 0; shadowIndex < shadowOffsets.length; shadowIndex++) {
            g.drawString(s, x + shadowOffsets[shadowIndex][0], y + shadowOffsets[shadowIndex][1], anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
    /**
     * The eight unit offsets around the origin: four diagonals, then up, down, left and right.
     */
    private static int shadowOffsets[][] = {
        new int[] {
            -1, -1
        }, new int[] {
            1, -1
        }, new int[] {
            -1, 1
        }, new int[] {
            1, 1
        }, new int[] {
            0, -1
        }, new int[] {
            0, 1
        }, new int[] {
            -1, 0
        }, new int[] {
            1, 0
        }
    };
    /**
     * Vertical limits of the credits window. The defaults 24..196 make clipCenter 110.
     */
    public static int clipTop = 24;
    public static int clipBottom = 196;
    public static int lineCursorY;
    public static int creditsY;
    
    /**
     * Sets a new credits window and recomputes its centre before drawing, so the fade follows the
     * new bounds. The flag is passed on unchanged to drawCredits.
     */
    public static final void setScrollWindow(Graphics g, boolean flag, int i, int j){
        clipTop = i;
        clipBottom = j;
        clipCenter = clipTop + (clipBottom - clipTop >> 1);
        drawCredits(g, flag);
    }
    
    /**
     * Static fields are initialized in textual order, so clipTop and clipBottom are already set
     * here. Subtraction binds tighter than the shift, giving 24 + (172 >> 1) = 110.
     */
    public static int clipCenter = clipTop + (clipBottom - clipTop >> 1);
    public static int fadeAlpha;
    /**
     * Draws the lines held in wrappedLines as a rolling column inside the clip window, moving it
     * up one pixel per call. Passing true instead resets the column to start at the bottom edge
     * and draws nothing.
     */
    public static final void drawCredits(Graphics g, boolean flag){
        if(flag){
            creditsY = clipBottom;
            return;
        }
        g.setFont(textData.font);
        try {
            // The clip spans the full 176-pixel width between clipTop and clipBottom, and it is
            // reset to the full 176x220 screen at the end.
            g.setClip(0, clipTop, 176, clipBottom - clipTop);
            lineCursorY = creditsY;
            // The scroll pauses while up or down is held; no other change is made to the position
            // here.
            if(!keyUp && !keyDown) {
                creditsY--;
            }
            for(int i = 0; i < wrappedLines.length; i++) {
                if(lineCursorY > clipTop - 20 && lineCursorY < clipBottom){
                    if(clipBottom - clipTop > 165){
                        fadeAlpha = 255 - (Math.abs(clipCenter - lineCursorY) << 1);
                    } else {
                        fadeAlpha = 255 - (Math.abs(clipCenter - lineCursorY) << 2);
                    }
                    if(fadeAlpha < 5){
                        fadeAlpha = 5;
                    }
                    g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
                    // Anchor 17 is HCENTER|TOP, so each line is centred on x = 88.
                    g.drawString(wrappedLines[i], 88, lineCursorY, 17);
                    
                }
                lineCursorY += textData.font.getHeight() + 2;
                // Once the last line has risen more than 20 pixels above the window, the column
                // restarts from the bottom edge.
                if(i == wrappedLines.length - 1 && lineCursorY < clipTop - 20) {
                    creditsY = clipBottom;
                }
                // Stops at the first line below the window; the remaining lines cannot be visible
                // yet.
                if(lineCursorY > clipBottom) {
                    break;
                }
            }
        } catch(Exception xerror){}
        g.setClip(0, 0, 176, 220);
    }
    
    private static int scanIndex;
    private static int lastSpace;
    private static int lineStart;
    private static boolean wrapDone = false;
    private static boolean lineBreak;
    private static boolean forcedBreak;
    /**
     * Flat list of break data: pairs of start and end offsets, a -5 after a pair meaning that line
     * was split mid-word, and -1 ending the list. The capacity of 400 entries bounds how many
     * lines one string can produce.
     */
    private static int breakPositions[] = new int[400];
    private static int breakCount;
    private static int lineCount;
    /**
     * Wraps s to lines narrower than i1 pixels in two passes. First it scans characters and
     * records break offsets, preferring the last space, breaking at ^ and splitting words only
     * when needed. Then it cuts and trims the substrings into a new wrappedLines. Any exception,
     * including one from an empty or null string, leaves {"ERROR"}.
     */
    public static final void layoutText(String s, int i1, Font font){
        try {
            scanIndex = 0;
            lastSpace = 0;
            lineStart = 0;
            wrapDone = false;
            lineCount = 0;
            breakCount = 0;
            while(!wrapDone){
                // A space records a possible break point and is stepped over, except when it is
                // the final character.
                if(s.substring(scanIndex, scanIndex + 1).equals(" ") && scanIndex + 1 < s.length()) {
                    lastSpace = scanIndex++;
                } else if(s.substring(scanIndex, scanIndex + 1).equals("^")) {
                    lastSpace = scanIndex;
                    forcedBreak = true;
                } else if(font.stringWidth(s.substring(lineStart, scanIndex)) < i1) {
                    if(scanIndex + 1 < s.length()) {
                        scanIndex++;
                    } else {
                        lineBreak = true;
                        wrapDone = true;
                    }
                } else {
                    // The width reached the limit, so the current line must end, either at the
                    // last space or inside the word.
                    lineBreak = true;
                }
                if(lineBreak || forcedBreak) {
                    breakPositions[breakCount++] = lineStart;
                    lineCount++;
                    // Example "a^b": the caret records the pair 0,1, and lineStart moves past it
                    // to 2; the end of the text then adds 2,3,-1, giving the lines "a" and "b".
                    if(forcedBreak) {
                        breakPositions[breakCount++] = scanIndex;
                        if(scanIndex + 1 < s.length()) {
                            scanIndex++;
                        }
                        forcedBreak = false;
                        lineStart = scanIndex;
                    } else if(wrapDone) {
                        breakPositions[breakCount++] = scanIndex + 1;
                        breakPositions[breakCount++] = -1;
                    } else if(lastSpace <= lineStart) {
                        breakPositions[breakCount++] = scanIndex;
                        breakPositions[breakCount++] = -5;
                        lineStart = scanIndex;
                    } else {
                        breakPositions[breakCount++] = lastSpace;
                        lineStart = lastSpace;
                    }
                    lineBreak = false;
                }
            }
            
            // lineCount matches the number of start/end pairs recorded, so the array has exactly
            // one slot per line.
            wrappedLines = new String[lineCount];
            lineCount = 0;
            breakCount = 0;
            wrapDone = false;
            // pairs of start/end offsets; -1 ends the list, -5 hyphenates the previous line
            while(breakPositions[breakCount] != -1)  {
                // A -5 marker appends "-" to the line just emitted and uses a single slot, unlike
                // the two-slot pairs.
                if(breakPositions[breakCount] == -5) {
                    StringBuffer buffer = new StringBuffer();
                    String[] linearray = wrappedLines;
                    int idx = lineCount - 1;
                    linearray[idx] = buffer.append(linearray[idx]).append("-").toString();
                    breakCount++;
                } else {
                    wrappedLines[lineCount++] = s.substring(breakPositions[breakCount], breakPositions[breakCount + 1]).trim();
                    breakCount += 2;
                }
            }
        } catch(Exception exception) {
            wrappedLines = new String[] {
                "ERROR"
            };
        }
    }
    
    
    
    /**
     * Draws up to two labels from menuLabels along the bottom edge at y = 218, skipping any side
     * given as -1. Anchor 36 (LEFT|BOTTOM) is used at x = 2 and anchor 40 (RIGHT|BOTTOM) at x =
     * 174, and softKeysSwapped decides which label goes in which corner.
     */
    public static final void drawSoftKeyLabels(Graphics g, int left, int right){
        if(softKeysSwapped) {
            if(right != -1) {
                drawOutlinedString(g, menuLabels[right], creditsFont, 2, 218, 36, 0x9999ff, 68);
            }
            if(left != -1) {
                drawOutlinedString(g, menuLabels[left], creditsFont, 174, 218, 40, 0x9999ff, 68);
            }
        } else {
            if(right != -1) {
                drawOutlinedString(g, menuLabels[right], creditsFont, 174, 218, 40, 0x9999ff, 68);
            }
            if(left != -1) {
                drawOutlinedString(g, menuLabels[left], creditsFont, 2, 218, 36, 0x9999ff, 68);
            }
        }
    }
    public static String menuLabels[];

    public GameAssets() {
    }

    /**
     * Reports and clears the left soft-key latch, so a second call returns false until another
     * press sets it.
     */
    public static final boolean consumeLeftKey(){
        if(leftSoftPressed){
            leftSoftPressed = false;
            return true;
        }
        return false;
    }
    
    /**
     * Right-hand counterpart of consumeLeftKey, with the same one-shot clearing.
     */
    public static final boolean consumeRightKey(){
        if(rightSoftPressed){
            rightSoftPressed = false;
            return true;
        }
        return false;
    }
    
    /**
     * Without swapping, this consumes rightSoftPressed; with softKeysSwapped it consumes
     * leftSoftPressed. That mapping matches which corner drawSoftKeyLabels uses for its labels.
     */
    public static final boolean consumeLeftPosition(){
        if(softKeysSwapped) {
            if(leftSoftPressed){
                leftSoftPressed = false;
                return true;
            }
        } else {
            if(rightSoftPressed){
                rightSoftPressed = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Mirror of consumeLeftPosition: leftSoftPressed when not swapped, rightSoftPressed when
     * swapped.
     */
    public static final boolean consumeRightPosition(){
        if(softKeysSwapped) {
            if(rightSoftPressed){
                rightSoftPressed = false;
                return true;
            }
        } else {
            if(leftSoftPressed){
                leftSoftPressed = false;
                return true;
            }
        }
        return false;
    }
    
    

    
    /**
     * One lazily created player per effect number 0..4. Once built, each player is kept for reuse
     * and not released here.
     */
    public static Player sfxBolter;
    public static Player sfxClaws;
    public static Player sfxDeathStealer;
    public static Player sfxDeathTerminator;
    public static Player sfxDoor;
    /**
     * Marks which effect players have been built; an entry is set only when creation completed
     * without an exception, so a failed load is tried again on the next request.
     */
    public static boolean sfxLoaded[] = new boolean[5];
    /**
     * Effect number of the last successful start, or -1 when none is current.
     */
    public static int currentSfx = -1;
    public static boolean sfxLocked = false;
    /**
     * Countdown set to 8 for ordinary effects and 20 for the death effects. While it is above 0, a
     * locked effect cannot be interrupted and the same effect is not restarted.
     */
    public static int sfxTimer;
    /**
     * Plays effect fx (0..4) if sound effects are enabled. When sfxTimer has run out, the lock is
     * cleared and any effect may start. Otherwise, requests are dropped while a death effect holds
     * the lock or when fx is already current. A new effect stops the current one first, then
     * builds its player on first use.
     */
    public static final void playSfx(int fx){
        if(!sfxEnabled){
            return;
        }
        if(sfxTimer <= 0) {
            sfxTimer = 0;
            sfxLocked = false;
        } else if(sfxLocked || fx == currentSfx){
            return;
        }
        // A -1 request is ignored, although it still clears an expired lock above.
        if(fx == -1) {
            return;
        }
        // Only one effect plays at a time; stopping the previous one also resets currentSfx to -1
        // before the new start.
        if(currentSfx != -1) {
            stopSfx();
        }
        if(!sfxLoaded[fx]) {
            try {
                switch(fx) {
                    case 0:
                        resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/sfxBOLTER.wav");
                        sfxBolter = Manager.createPlayer(resourceStream, "audio/x-wav");
                        break;

                    case 1:
                        resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/sfxCLAWS.wav");
                        sfxClaws = Manager.createPlayer(resourceStream, "audio/x-wav");
                        break;

                    case 2:
                        resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/sfxDEATH_STEALER.wav");
                        sfxDeathStealer = Manager.createPlayer(resourceStream, "audio/x-wav");
                        break;

                    case 3:
                        resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/sfxDEATH_TERMINATOR.wav");
                        sfxDeathTerminator = Manager.createPlayer(resourceStream, "audio/x-wav");
                        break;

                    case 4:
                        resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/sfxDOOR.wav");
                        sfxDoor = Manager.createPlayer(resourceStream, "audio/x-wav");
                        break;
                }
                // The switch covers 0..4 only; the flag is set after it, so creation must not
                // throw for the effect to count as loaded.
                sfxLoaded[fx] = true;
            } catch(Exception er){}
        }
        try {
            switch(fx) {
                case 0: // bolter shot
                    sfxBolter.start();
                    sfxTimer = 8;
                    break;

                case 1: // claws attack
                    sfxClaws.start();
                    sfxTimer = 8;
                    break;

                case 2: // genestealer death
                    // Death effects lock playback so that shots, claws or doors cannot cut them
                    // off until the timer runs out.
                    sfxLocked = true;
                    sfxDeathStealer.start(); 
                    sfxTimer = 20;
                    break;

                case 3: // terminator death
                    sfxLocked = true;
                    sfxDeathTerminator.start();
                    sfxTimer = 20;
                    break;

                case 4: // door
                    sfxDoor.start();
                    sfxTimer = 8;
                    break;
            }
            // Reached only when start did not throw, so a failed start leaves currentSfx at -1.
            currentSfx = fx;
            sfxTimer += 0;
        } catch(Exception er) {}
    }
    
    
    
    /**
     * Stops whichever effect is current. currentSfx is cleared before stopping, so it ends as -1
     * even if stop throws.
     */
    public static final void stopSfx(){
        int playing = currentSfx;
        currentSfx = -1;
        try{
            switch(playing) {
                case 0: // bolter shot
                    sfxBolter.stop();
                    break;
                case 1: // claws attack
                    sfxClaws.stop();
                    break;
                case 2: // genestealer death
                    sfxDeathStealer.stop();
                    break;
                case 3: // terminator death
                    sfxDeathTerminator.stop();
                    break;
                case 4: // door
                    sfxDoor.stop();
                    break;
            }
        } catch(Exception error){}
    }

    
    
    
    
    /**
     * Star positions around the screen centre and their depth divisors, which shrink over time to
     * make stars move outward.
     */
    static int starX[] = new int[80];
    static int starY[] = new int[80];
    static int starDepth[] = new int[80];
    static int starPrevX;
    static int starPrevY;
    static int starX2;
    static int starY2;
    static boolean starsReady = false;
    /**
     * Fixed pixel positions for the twinkling dust layer, inside the 176x220 screen.
     */
    static int dustPoints[][] = new int[64][2];
    static int dustColors[] = {
        0xffffff, 0xaaaaff, 0xddddff, 0xffffee, 0xfffffb
    };
    
    
    
    
    /**
     * Places 80 stars with x in -176..175, y in -220..219 and depth 102..161, and 64 dust pixels
     * on screen. drawStars draws nothing until this has run.
     */
    public static final void initStars(){
        for(int i = 0; i < 80; i++) {
            starX[i] = randomInt(352) - 176;
            starY[i] = randomInt(440) - 220;
            starDepth[i] = 100 + (randomInt(60) + 2);
        }
        for(int i = 0; i < 64; i++) {
            dustPoints[i][0] = randomInt(176);
            dustPoints[i][1] = randomInt(220);
        }
        starsReady = true;
    }
    
    
    
    
    /**
     * Redraws the dust every call, picking each pixel's colour at random from dustColors so that
     * it twinkles. Once loading is past stage 100, each star is drawn as a streak from its old
     * projected point to its new one.
     */
    public static final void drawStars(Graphics g){
        if(!starsReady)return;
        for(int i = 0; i < 64; i++) {
            g.setColor(dustColors[randomInt(dustColors.length)]);
            g.drawLine(dustPoints[i][0], dustPoints[i][1], dustPoints[i][0], dustPoints[i][1]);
        }
        if(loadStage > 100) {
            for(int i = 0; i < 80; i++){
                try{
                    // Projects around the screen centre (88, 110) by dividing by depth; lowering
                    // the depth by one pushes the point outward. For example, x = 120 at depth 60
                    // maps to 90, and at depth 59 to 90 as well, since integer division drops the
                    // remainder.
                    starPrevX = starX[i] / starDepth[i] + 88;
                    starPrevY = starY[i] / starDepth[i] + 110;
                    starDepth[i]--;
                    starX2 = starX[i] / starDepth[i] + 88;
                    starY2 = starY[i] / starDepth[i] + 110;
                    // Depth stays at 2 or more while drawn, and a star that reaches depth 1 is
                    // respawned, so the division never hits zero.
                    if(starX2 >= 0 && starX2 <= 176 && starY2 >= 0 && starY2 <= 220 && starDepth[i] >= 2){
                        // Stars deeper than 70 draw dark grey. Nearer stars brighten as depth
                        // falls, with extra blue: at depth 40 the colour is (90, 90, 135).
                        if(starDepth[i] * 3 > 210) {
                            g.setColor(50, 50, 50);
                        } else {
                            g.setColor(210 - starDepth[i] * 3, 210 - starDepth[i] * 3, 255 - starDepth[i] * 3);
                        }
                        g.drawLine(starPrevX, starPrevY, starX2, starY2);
                    } else {
                        // A star that leaves the screen or gets too close restarts at a new random
                        // position with depth 60, so it reappears near the centre.
                        starX[i] = randomInt(352) - 176;
                        starY[i] = randomInt(440) - 220;
                        starDepth[i] = 60;
                    }
                } catch(Exception exception) {}
            }
        }
    }
}
