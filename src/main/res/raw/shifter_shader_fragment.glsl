// First pass: the side-by-side camera frame with its halves shifted toward each other by
// uPreConvergence, a fraction of a half's width. It is given no SamplerType.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES cameraTex;
uniform float uPreConvergence;
varying vec2 vTextureCoord;

void main() {
    float side = step(0.5, vTextureCoord.x); // 0: left half, 1: right half
    float x = vTextureCoord.x * 2.0 - side;
    x = clamp(x + (2.0 * side - 1.0) * uPreConvergence, 0.0, 1.0);
    gl_FragColor = texture2D(cameraTex, vec2((x + side) * 0.5, vTextureCoord.y));
}
