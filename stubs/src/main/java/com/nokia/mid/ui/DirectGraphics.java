// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves; a Nokia
// phone supplies the real one. It holds only what build 004 names: the type DirectGraphics,
// which GameUtils declares a field of and never calls. Written for this project.
package com.nokia.mid.ui;

/**
 * This stub is empty. Nokia's declares drawing methods.
 */
public interface DirectGraphics {
}
