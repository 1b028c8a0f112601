package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Simple particle system for visual effects.
* Manages up to 64 particles with configurable effect types.
*/
public final class ParticleSystem {

    /** Maximum number of active particles. */
    int maxParticles = 64;
    /** Particle state data per particle: [0]=x, [1]=y, [2]=effect type, [3]=max age, [4]=age, [6]=dx, [7]=dy, [16]/[17]=previous x/y, [18]=extra value. */
    int[][] particleData = new int[maxParticles][19];
    /** Particle active flags. */
    boolean[] particleActive = new boolean[maxParticles];
    /** Current particle index counter. */
    int currentIndex;

    /** Effect parameter table (16 params per effect type). */
    int[][] effectParams = new int[32][16];
    /** Particle sprite images (one per type 0-7). */
    Image[] images = new Image[8];
    /** Animated particle sprites (one per type 8-15). */
    AnimatedSprite[] sprites = new AnimatedSprite[8];
    /** Index of the last registered effect type; registered effects start at 24. */
    int effectCount = 23;
    /** Temporary variable for the particle size in the render loop. */
    int arcSize;

    /**
    * Registers a new particle effect type.
    * @param flags effect flags
    * @param shape draw shape (0=fillArc, 1=fillRect, 2=drawArc, 3=drawRect, 4=drawLine)
    * @param startSize initial particle size
    * @param endSize final particle size
    * @param startR initial red
    * @param startG initial green
    * @param startB initial blue
    * @param endR final red
    * @param endG final green
    * @param endB final blue
    * @param maxAge number of frames over which size and colour are interpolated
    * @return effect type index, or -1 if no space
    */
    public final int addEffect(int flags, int shape, int startSize, int endSize, int startR, int startG, int startB, int endR, int endG, int endB, int maxAge) {
        // Registered effects occupy rows 24-31, so at most eight fit. The ninth call returns -1.
        if (effectCount < 31) {
            effectCount++;
            effectParams[effectCount][0] = flags;
            // Per-frame size step in 16.16 fixed point; the shift applies after the subtraction.
            // Size 2 to 10 with maxAge 7 gives (8 << 16) / 8 = 65536, one pixel per frame. A
            // maxAge of -1 would divide by zero.
            effectParams[effectCount][14] = (endSize - startSize << 16) / (maxAge + 1);
            effectParams[effectCount][15] = shape;
            effectParams[effectCount][5] = startSize << 16;
            // Colour steps use the same 16.16 scheme, and the end colour is reached at age maxAge
            // + 1.
            effectParams[effectCount][8] = (endR - startR << 16) / (maxAge + 1);
            effectParams[effectCount][9] = (endG - startG << 16) / (maxAge + 1);
            effectParams[effectCount][10] = (endB - startB << 16) / (maxAge + 1);
            effectParams[effectCount][11] = startR << 16;
            effectParams[effectCount][12] = startG << 16;
            effectParams[effectCount][13] = startB << 16;
            return effectCount;
        } else {
            return -1;
        }
    }

    /**
    * Spawns a particle with the default extra value (93).
    * @param effectId particle effect type
    * @param posX world X in pixels
    * @param posY world Y in pixels
    * @param vecX X velocity
    * @param vecY Y velocity
    * @param maxAge maximum lifetime in frames
    */
    public final void spawnParticleDefaultLife(int effectId, int posX, int posY, int vecX, int vecY, int maxAge) {
        spawnParticle(effectId, posX, posY, vecX, vecY, maxAge, 93);
    }

    /**
    * Spawns a particle at the specified position with velocity.
    * @param effectId particle effect type
    * @param posX world X in pixels
    * @param posY world Y in pixels
    * @param vecX X velocity
    * @param vecY Y velocity
    * @param maxAge maximum lifetime in frames
    * @param arcSize extra value stored with the particle
    */
    public final void spawnParticle(int effectId, int posX, int posY, int vecX, int vecY, int maxAge, int arcSize) {
        try {
            // Always scans from slot 0 for the first free slot. When all 64 slots are active, the
            // new particle is silently dropped.
            currentIndex = 0;
            while (currentIndex < maxParticles && particleActive[currentIndex]) {
                currentIndex++;
            }
            if (currentIndex < maxParticles) {
                particleActive[currentIndex] = true;
                // Position is 16.16 fixed point and velocity is added to it unscaled, so vecX
                // 65536 moves one pixel per update.
                particleData[currentIndex][0] = posX << 16;
                particleData[currentIndex][1] = posY << 16;
                // The previous position starts equal to the current one, so a line-shaped particle
                // draws as a single point until its first update.
                particleData[currentIndex][16] = posX << 16;
                particleData[currentIndex][17] = posY << 16;
                particleData[currentIndex][2] = effectId;
                particleData[currentIndex][3] = maxAge;
                particleData[currentIndex][4] = 0;
                particleData[currentIndex][6] = vecX;
                particleData[currentIndex][7] = vecY;
                particleData[currentIndex][18] = arcSize;
            }
        } catch (Exception e) {
            // Ignore exceptions during particle spawning.
        }
    }

    /**
     * Updates all active particles: advances position, applies gravity,
     * ages them and deactivates expired particles.
     */
    public final void updateParticles() {
        currentIndex = 0;
        while (currentIndex < maxParticles) {
            if (particleActive[currentIndex]) {
                // Saved before moving so drawLine can trail back to the position from the last
                // update.
                particleData[currentIndex][16] = particleData[currentIndex][0];
                particleData[currentIndex][17] = particleData[currentIndex][1];
                particleData[currentIndex][4]++;
                // A particle with maxAge N is deactivated on the update that takes its age to N +
                // 1, so maxAge 0 ends on the first update. The movement below still runs in that
                // pass.
                if (particleData[currentIndex][4] > particleData[currentIndex][3]) {
                    particleActive[currentIndex] = false;
                }
                // Effect flag bits: 1 moves X, 2 moves Y, 4 adds gravity.
                if ((effectParams[particleData[currentIndex][2]][0] & 1) > 0) {
                    particleData[currentIndex][0] += particleData[currentIndex][6];
                }
                if ((effectParams[particleData[currentIndex][2]][0] & 2) > 0) {
                    particleData[currentIndex][1] += particleData[currentIndex][7];
                }
                if ((effectParams[particleData[currentIndex][2]][0] & 4) > 0) {
                    // 32768 is 0.5 in 16.16, so gravity adds half a pixel per update to the Y
                    // velocity. It is applied after the move, so it first affects the next update.
                    particleData[currentIndex][7] += 32768;
                }
            }
            currentIndex++;
        }
    }

    /**
     * Renders all active particles using Graphics primitives and sprites.
     * Uses color interpolation (RGB) based on particle lifetime.
     *
     * @param g Graphics context
     */
    public final void drawParticles(Graphics g) {
        currentIndex = 0;
        while (currentIndex < maxParticles) {
            if (particleActive[currentIndex]) {
                // Type ranges: 0-7 draw an image, 8-15 an animated sprite, 24-31 a registered
                // primitive effect. Types 16-23 draw nothing here.
                if (particleData[currentIndex][2] < 8) {
                    // Anchor 3 is HCENTER | VCENTER, which centres the image on the particle.
                    // Subtracting the MenuView scroll converts world pixels to screen pixels.
                    g.drawImage(images[particleData[currentIndex][2]], (particleData[currentIndex][0] >> 16) - MenuView.scrollX, (particleData[currentIndex][1] >> 16) - MenuView.scrollY, 3);
                }
                if (particleData[currentIndex][2] > 7 && particleData[currentIndex][2] < 16) {
                    // Entry 1 of the row is a 16.16 frames-per-update rate: 32768 shows a new
                    // frame every second update. Out-of-range frames fall back to the first frame
                    // in setFrame.
                    sprites[particleData[currentIndex][2] - 8].setFrame(effectParams[particleData[currentIndex][2]][1] * particleData[currentIndex][4] >> 16);
                    sprites[particleData[currentIndex][2] - 8].paintAt(g, (particleData[currentIndex][0] >> 16) - MenuView.scrollX, (particleData[currentIndex][1] >> 16) - MenuView.scrollY);
                }
                if (particleData[currentIndex][2] > 23 && particleData[currentIndex][2] < 32) {
                    // The addition happens before the shift. With the example step above, age 3
                    // gives ((2 << 16) + 3 * 65536) >> 16 = 5.
                    arcSize = effectParams[particleData[currentIndex][2]][5] + effectParams[particleData[currentIndex][2]][14] * particleData[currentIndex][4] >> 16;
                    // setColor needs each channel in 0-255. Past the effect's maxAge + 1 the
                    // channels run beyond the end colour, so a particle's maxAge should not exceed
                    // the effect's maxAge + 1.
                    g.setColor(effectParams[particleData[currentIndex][2]][11] + effectParams[particleData[currentIndex][2]][8] * particleData[currentIndex][4] >> 16, effectParams[particleData[currentIndex][2]][12] + effectParams[particleData[currentIndex][2]][9] * particleData[currentIndex][4] >> 16, effectParams[particleData[currentIndex][2]][13] + effectParams[particleData[currentIndex][2]][10] * particleData[currentIndex][4] >> 16);
                    switch (effectParams[particleData[currentIndex][2]][15]) {
                        case 0:
                            // Shapes are centred by subtracting half the size: size 9 shifts left
                            // and up by 4.
                            g.fillArc((particleData[currentIndex][0] >> 16) - MenuView.scrollX - (arcSize >> 1), (particleData[currentIndex][1] >> 16) - MenuView.scrollY - (arcSize >> 1), arcSize, arcSize, 0, 360);
                            break;
                        case 1:
                            g.fillRect((particleData[currentIndex][0] >> 16) - MenuView.scrollX - (arcSize >> 1), (particleData[currentIndex][1] >> 16) - MenuView.scrollY - (arcSize >> 1), arcSize, arcSize);
                            break;
                        case 2:
                            g.drawArc((particleData[currentIndex][0] >> 16) - MenuView.scrollX - (arcSize >> 1), (particleData[currentIndex][1] >> 16) - MenuView.scrollY - (arcSize >> 1), arcSize, arcSize, 0, 360);
                            break;
                        case 3:
                            g.drawRect((particleData[currentIndex][0] >> 16) - MenuView.scrollX - (arcSize >> 1), (particleData[currentIndex][1] >> 16) - MenuView.scrollY - (arcSize >> 1), arcSize, arcSize);
                            break;
                        case 4:
                            // The line runs from the current position to the previous one, so its
                            // length is one update's movement.
                            g.drawLine((particleData[currentIndex][0] >> 16) - MenuView.scrollX, (particleData[currentIndex][1] >> 16) - MenuView.scrollY, (particleData[currentIndex][16] >> 16) - MenuView.scrollX, (particleData[currentIndex][17] >> 16) - MenuView.scrollY);
                            break;
                    }
                }
            }
            currentIndex++;
        }
    }
}
