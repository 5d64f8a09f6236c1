/*
 * Ties each frame orientation to its disparity network, whose input is 224x128 for landscape and
 * 128x224 for portrait.
 */
package com.selvaria.go4v;

public enum TextureShape {
    LANDSCAPE(ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE),

    PORTRAIT(ModelDef.DISPARITY_NN_c075ccc_PORTRAIT),;

    final ModelDef mModelDef;

    TextureShape(final ModelDef modelDef) {
        mModelDef = modelDef;
    }
}
