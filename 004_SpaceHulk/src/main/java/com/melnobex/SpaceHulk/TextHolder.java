package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

// The particle system: small shapes that fly, grow and change colour over their lifetime.
// Particle data: [0]=x, [1]=y, [2]=type, [3]=lifetime, [4]=age,
//   [6]=velX, [7]=velY, [16]=prevX, [17]=prevY, [18]=id
// Type data: [0]=flags, [5]=startSize, [8-10]=deltaR/G/B,
//   [11-13]=startR/G/B, [14]=deltaSize, [15]=shape
public final class TextHolder {
    int maxSprites = 64;
    int[][] spriteData = new int[maxSprites][19];
    boolean[] spriteActive = new boolean[maxSprites];
    int spriteIndex;
    int[][] typeData = new int[32][16];
    int typeCount = 23;
    int tempSize;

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

    public final void spawn(int spriteType, int worldX, int worldY, int velX, int velY, int lifetime) {
        spawnTimed(spriteType, worldX, worldY, velX, velY, lifetime, 93);
    }

    public final void spawnTimed(int spriteType, int worldX, int worldY, int velX, int velY, int lifetime, int id) {
        try {
            spriteIndex = 0;
            while (spriteIndex < maxSprites && spriteActive[spriteIndex]) {
                spriteIndex++;
            }
            if (spriteIndex < maxSprites) {
                spriteActive[spriteIndex] = true;
                spriteData[spriteIndex][0] = worldX << 16;
                spriteData[spriteIndex][1] = worldY << 16;
                spriteData[spriteIndex][16] = worldX << 16;
                spriteData[spriteIndex][17] = worldY << 16;
                spriteData[spriteIndex][2] = spriteType;
                spriteData[spriteIndex][3] = lifetime;
                spriteData[spriteIndex][4] = 0;
                spriteData[spriteIndex][6] = velX;
                spriteData[spriteIndex][7] = velY;
                spriteData[spriteIndex][18] = id;
            }
        } catch (Exception e) {
        }
    }

    public final void update() {
        for (spriteIndex = 0; spriteIndex < maxSprites; spriteIndex++) {
            if (spriteActive[spriteIndex]) {
                spriteData[spriteIndex][16] = spriteData[spriteIndex][0];
                spriteData[spriteIndex][17] = spriteData[spriteIndex][1];
                spriteData[spriteIndex][4]++;
                if (spriteData[spriteIndex][4] > spriteData[spriteIndex][3]) {
                    spriteActive[spriteIndex] = false;
                }
                if ((typeData[spriteData[spriteIndex][2]][0] & 1) > 0) {
                    spriteData[spriteIndex][0] += spriteData[spriteIndex][6];
                }
                if ((typeData[spriteData[spriteIndex][2]][0] & 2) > 0) {
                    spriteData[spriteIndex][1] += spriteData[spriteIndex][7];
                }
                if ((typeData[spriteData[spriteIndex][2]][0] & 4) > 0) {
                    spriteData[spriteIndex][7] += 32768;
                }
            }
        }
    }

    public final void draw(Graphics g) {
        for (spriteIndex = 0; spriteIndex < maxSprites; spriteIndex++) {
            if (spriteActive[spriteIndex] && spriteData[spriteIndex][2] > 23) {
                tempSize = typeData[spriteData[spriteIndex][2]][5] + typeData[spriteData[spriteIndex][2]][14] * spriteData[spriteIndex][4] >> 16;
                g.setColor(
                    typeData[spriteData[spriteIndex][2]][11] + typeData[spriteData[spriteIndex][2]][8] * spriteData[spriteIndex][4] >> 16,
                    typeData[spriteData[spriteIndex][2]][12] + typeData[spriteData[spriteIndex][2]][9] * spriteData[spriteIndex][4] >> 16,
                    typeData[spriteData[spriteIndex][2]][13] + typeData[spriteData[spriteIndex][2]][10] * spriteData[spriteIndex][4] >> 16);
                switch (typeData[spriteData[spriteIndex][2]][15]) {
                    case 0:
                        g.fillArc((spriteData[spriteIndex][0] >> 16) - GameUtils.scrollX - (tempSize >> 1),
                            (spriteData[spriteIndex][1] >> 16) - GameUtils.scrollY - (tempSize >> 1),
                            tempSize, tempSize, 0, 360);
                        break;
                    case 1:
                        g.fillRect((spriteData[spriteIndex][0] >> 16) - GameUtils.scrollX - (tempSize >> 1),
                            (spriteData[spriteIndex][1] >> 16) - GameUtils.scrollY - (tempSize >> 1),
                            tempSize, tempSize);
                        break;
                    case 2:
                        g.drawArc((spriteData[spriteIndex][0] >> 16) - GameUtils.scrollX - (tempSize >> 1),
                            (spriteData[spriteIndex][1] >> 16) - GameUtils.scrollY - (tempSize >> 1),
                            tempSize, tempSize, 0, 360);
                        break;
                    case 3:
                        g.drawRect((spriteData[spriteIndex][0] >> 16) - GameUtils.scrollX - (tempSize >> 1),
                            (spriteData[spriteIndex][1] >> 16) - GameUtils.scrollY - (tempSize >> 1),
                            tempSize, tempSize);
                        break;
                    case 4:
                        g.drawLine((spriteData[spriteIndex][0] >> 16) - GameUtils.scrollX,
                            (spriteData[spriteIndex][1] >> 16) - GameUtils.scrollY,
                            (spriteData[spriteIndex][16] >> 16) - GameUtils.scrollX,
                            (spriteData[spriteIndex][17] >> 16) - GameUtils.scrollY);
                        break;
                }
            }
        }
    }
}
