// Copies the side-by-side stereo frame in cameraTex into the 2W×H download target. With the
// decayed prior bound, the right half is warped by it, so the network estimates what the prior
// leaves, and its estimate is added to the prior.
uniform sampler2D disparityTex;
uniform int uDisparityTexIsBound;
varying vec2 vTextureCoord;

// The disparity, as a fraction of a half's width, that a white disparity texel stands for.
const float MAX_DISPARITY = 0.1;

void main() {
    vec2 uv = vTextureCoord;
    if (uDisparityTexIsBound == 1 && uv.x >= 0.5) {
        float x = uv.x * 2.0 - 1.0;
        float disparity = texture2D(disparityTex, vec2(x, uv.y)).r;
        uv.x = (clamp(x - MAX_DISPARITY * disparity, 0.0, 1.0) + 1.0) * 0.5;
    }
    gl_FragColor = texture2D(cameraTex, uv);
}
