package com.melnobex.SpaceHulk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's default 176x220 device, headless with an in-memory record store, and board helpers. */
final class Phone {

    private static boolean booted;

    static void boot() throws Exception {
        if (!booted) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            SpaceHulkMidlet.instance = new SpaceHulkMidlet();
            booted = true;
        }
    }

    /** A fresh board: '#' wall, '.' floor, 'D' closed door, 'O' open door, 'E' entry point, 'X' exit, top left at (1,1). */
    static void board(String... rows) throws Exception {
        boot();
        if (Bootstrap.units == null) {
            Bootstrap.init();
        }
        Bootstrap.resetBoard();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                MissionController.mapTiles[y][x] = 0;
            }
        }
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                MissionController.mapTiles[y + 1][x + 1] = "#....EOD..X".indexOf(rows[y].charAt(x));
            }
        }
        MissionController.selRow = 1;
        MissionController.selCol = 1;
        MissionController.buildTiles(MissionController.mapTiles);
        MissionController.reinforcements = null;
        MissionController.activeSide = 0;
        MissionController.selectedUnit = -1;
        MissionController.primaryProgress = 0;
        MissionController.secondaryProgress = 0;
        MissionController.tertiaryProgress = 0;
        for (int i = 0; i < MissionController.missionLimits.length; i++) {
            MissionController.missionLimits[i] = 0;
        }
        dice();
    }

    /** Places a unit and returns its slot. */
    static int unit(int kind, int x, int y, int facing, int type) {
        Bootstrap.placeUnit(kind, x, y, facing, new int[] {type});
        return Bootstrap.unitAt(x, y);
    }

    /** The next dice rolled come out as given; every later draw is a one. */
    static void dice(final int... faces) {
        GameAssets.random = new Random() {
            int next;

            public int nextInt() {
                return next < faces.length ? faces[next++] - 1 : 0;
            }
        };
    }
}
