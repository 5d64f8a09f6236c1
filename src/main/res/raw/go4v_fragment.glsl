// Four views between the left and the right eye, made from the stereo frame and disparityTex,
// spread by uGain and offset by uConvergence, one output column each in turn.
uniform sampler2D disparityTex;
uniform float uGain;
uniform float uConvergence;
varying vec2 vTextureCoord;

// The disparity, as a fraction of a half's width, that a white disparity texel stands for.
const float MAX_DISPARITY = 0.1;

void main() {
    float view = mod(floor(gl_FragCoord.x), 4.0);
    float eye = step(2.0, view); // views 0 and 1 come from the left half, 2 and 3 from the right
    float offset = view / 3.0 - eye; // the view's distance from that eye, in eye spacings
    float disparity = texture2D(disparityTex, vTextureCoord).r;
    float x = vTextureCoord.x + offset * (uGain * MAX_DISPARITY * disparity + uConvergence);
    gl_FragColor = texture2D(cameraTex, vec2((clamp(x, 0.0, 1.0) + eye) * 0.5, vTextureCoord.y));
}
