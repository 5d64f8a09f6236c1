/*
 * Maps each sampler kind to a raw shader resource; EXTERNAL is used for the camera's OES texture,
 * INTERNAL for 2D ones.
 */
package com.selvaria.go4v;

import androidx.annotation.RawRes;

import com.selvaria.mylibrary.R;

public enum SamplerType {
    INTERNAL(R.raw.internal_texture),
    EXTERNAL(R.raw.external_texture),
    ;

    @RawRes
    public final int SHADER;

    SamplerType(@RawRes final int shader) {
        SHADER = shader;
    }
}
