/*
 * Runs a pool of up to 64 particles whose positions, sizes and colours are kept in 16.16 fixed
 * point. createEffect registers a particle type with per-frame size and colour steps, spawn and
 * spawnTimed place a particle of a type in the first free slot, update advances each live particle
 * one frame, and draw paints the live ones relative to GameUtils.scrollX and scrollY. update
 * records the previous position that line-shaped particles draw from, so it runs once per frame
 * before draw. The particleIndex field is a shared cursor that spawnTimed, update and draw each
 * reuse as their loop counter.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

// The particle system: small shapes that fly, grow and change colour over their lifetime.
// Particle data: [0]=x, [1]=y, [2]=type, [3]=lifetime, [4]=age,
//   [6]=velX, [7]=velY, [16]=prevX, [17]=prevY, [18]=id
// Type data: [0]=flags, [5]=startSize, [8-10]=deltaR/G/B,
//   [11-13]=startR/G/B, [14]=deltaSize, [15]=shape
public final class TextHolder {
    int maxParticles = 64;
    int[][] particleData = new int[maxParticles][19];
    boolean[] particleActive = new boolean[maxParticles];
    int particleIndex;
    int[][] typeData = new int[32][16];
    /**
     * Rows up to 23 are never filled here, so the first type createEffect returns is 24, and draw
     * skips any particle whose type is 23 or less.
     */
    int typeCount = 23;
    int particleSize;

    /**
     * Birth values are stored shifted to 16.16, and each step is (death - birth) << 16 divided by
     * lifetimeLimit + 1, so the value reaches the death value at age lifetimeLimit + 1. Example:
     * width 2 to 10 with lifetimeLimit 3 gives a step of (8 << 16) / 4 = 2 << 16, so drawn sizes
     * run 4, 6, 8 at ages 1 to 3. Once typeCount reaches 31 it returns -1, which caps created
     * types at eight, 24 to 31.
     */
    public final int createEffect(int flags, int shape, int birthWidth, int deathWidth, int birthR, int birthG, int birthB, int deathR, int deathG, int deathB, int lifetimeLimit) {
        if (typeCount < 31) {
            typeCount++;
            typeData[typeCount][0] = flags;
            typeData[typeCount][14] = (deathWidth - birthWidth << 16) / (lifetimeLimit + 1);
            typeData[typeCount][15] = shape;
            typeData[typeCount][5] = birthWidth << 16;
            typeData[typeCount][8] = (deathR - birthR << 16) / (lifetimeLimit + 1);
            typeData[typeCount][9] = (deathG - birthG << 16) / (lifetimeLimit + 1);
            typeData[typeCount][10] = (deathB - birthB << 16) / (lifetimeLimit + 1);
            typeData[typeCount][11] = birthR << 16;
            typeData[typeCount][12] = birthG << 16;
            typeData[typeCount][13] = birthB << 16;
            return typeCount;
        }
        return -1;
    }

    public final void spawn(int particleType, int worldX, int worldY, int velX, int velY, int lifetime) {
        spawnTimed(particleType, worldX, worldY, velX, velY, lifetime, 93);
    }

    public final void spawnTimed(int particleType, int worldX, int worldY, int velX, int velY, int lifetime, int id) {
        try {
            // Scans from slot 0 for the first inactive slot; when every slot is live,
            // particleIndex ends at maxParticles and the particle is dropped.
            particleIndex = 0;
            while (particleIndex < maxParticles && particleActive[particleIndex]) {
                particleIndex++;
            }
            if (particleIndex < maxParticles) {
                particleActive[particleIndex] = true;
                particleData[particleIndex][0] = worldX << 16;
                particleData[particleIndex][1] = worldY << 16;
                // The previous position starts at the spawn point, so a line-shaped particle draws
                // as a single point until it has moved.
                particleData[particleIndex][16] = worldX << 16;
                particleData[particleIndex][17] = worldY << 16;
                particleData[particleIndex][2] = particleType;
                particleData[particleIndex][3] = lifetime;
                particleData[particleIndex][4] = 0;
                particleData[particleIndex][6] = velX;
                particleData[particleIndex][7] = velY;
                particleData[particleIndex][18] = id;
            }
        } catch (Exception e) {
        }
    }

    public final void update() {
        for (particleIndex = 0; particleIndex < maxParticles; particleIndex++) {
            if (particleActive[particleIndex]) {
                particleData[particleIndex][16] = particleData[particleIndex][0];
                particleData[particleIndex][17] = particleData[particleIndex][1];
                particleData[particleIndex][4]++;
                // A particle whose age passes its lifetime is cleared here but still moves this
                // frame, and it is not drawn again.
                if (particleData[particleIndex][4] > particleData[particleIndex][3]) {
                    particleActive[particleIndex] = false;
                }
                // Type flag bits: 1 moves along X, 2 moves along Y, and 4 adds 32768, half a pixel
                // in 16.16, to the Y velocity every frame. Velocities are added straight to 16.16
                // positions, so a velX of 65536 moves one pixel per frame.
                if ((typeData[particleData[particleIndex][2]][0] & 1) > 0) {
                    particleData[particleIndex][0] += particleData[particleIndex][6];
                }
                if ((typeData[particleData[particleIndex][2]][0] & 2) > 0) {
                    particleData[particleIndex][1] += particleData[particleIndex][7];
                }
                if ((typeData[particleData[particleIndex][2]][0] & 4) > 0) {
                    particleData[particleIndex][7] += 32768;
                }
            }
        }
    }

    public final void draw(Graphics g) {
        for (particleIndex = 0; particleIndex < maxParticles; particleIndex++) {
            if (particleActive[particleIndex] && particleData[particleIndex][2] > 23) {
                // Size and colour are the birth value plus step times age, shifted back from
                // 16.16; the whole sum is shifted because + binds tighter than >>. A spawn
                // lifetime within the effect's lifetimeLimit keeps each colour component between
                // its birth and death values, inside the 0..255 range setColor accepts.
                particleSize = typeData[particleData[particleIndex][2]][5] + typeData[particleData[particleIndex][2]][14] * particleData[particleIndex][4] >> 16;
                g.setColor(
                    typeData[particleData[particleIndex][2]][11] + typeData[particleData[particleIndex][2]][8] * particleData[particleIndex][4] >> 16,
                    typeData[particleData[particleIndex][2]][12] + typeData[particleData[particleIndex][2]][9] * particleData[particleIndex][4] >> 16,
                    typeData[particleData[particleIndex][2]][13] + typeData[particleData[particleIndex][2]][10] * particleData[particleIndex][4] >> 16);
                // Shape 0 is a filled circle, 1 a filled square, 2 a circle outline and 3 a square
                // outline, each centred on the particle; 4 is a line from the previous to the
                // current position, and any other value draws nothing.
                switch (typeData[particleData[particleIndex][2]][15]) {
                    case 0:
                        g.fillArc((particleData[particleIndex][0] >> 16) - GameUtils.scrollX - (particleSize >> 1),
                            (particleData[particleIndex][1] >> 16) - GameUtils.scrollY - (particleSize >> 1),
                            particleSize, particleSize, 0, 360);
                        break;
                    case 1:
                        g.fillRect((particleData[particleIndex][0] >> 16) - GameUtils.scrollX - (particleSize >> 1),
                            (particleData[particleIndex][1] >> 16) - GameUtils.scrollY - (particleSize >> 1),
                            particleSize, particleSize);
                        break;
                    case 2:
                        g.drawArc((particleData[particleIndex][0] >> 16) - GameUtils.scrollX - (particleSize >> 1),
                            (particleData[particleIndex][1] >> 16) - GameUtils.scrollY - (particleSize >> 1),
                            particleSize, particleSize, 0, 360);
                        break;
                    case 3:
                        g.drawRect((particleData[particleIndex][0] >> 16) - GameUtils.scrollX - (particleSize >> 1),
                            (particleData[particleIndex][1] >> 16) - GameUtils.scrollY - (particleSize >> 1),
                            particleSize, particleSize);
                        break;
                    case 4:
                        g.drawLine((particleData[particleIndex][0] >> 16) - GameUtils.scrollX,
                            (particleData[particleIndex][1] >> 16) - GameUtils.scrollY,
                            (particleData[particleIndex][16] >> 16) - GameUtils.scrollX,
                            (particleData[particleIndex][17] >> 16) - GameUtils.scrollY);
                        break;
                }
            }
        }
    }
}
