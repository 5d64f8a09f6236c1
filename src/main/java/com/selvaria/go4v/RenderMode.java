/*
 * Selects which of four fragment shaders draws the final output; GO4V is the default.
 */
package com.selvaria.go4v;

public enum RenderMode {
    GO4V,

    STEREO,

    DISPARITY,

    PASSTHRU,
}
