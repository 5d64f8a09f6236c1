// The left and right views, one output column each in turn, offset by uConvergence.
uniform float uConvergence;
varying vec2 vTextureCoord;

void main() {
    float eye = mod(floor(gl_FragCoord.x), 2.0); // 0: left half, 1: right half
    float x = vTextureCoord.x + (eye - 0.5) * uConvergence;
    gl_FragColor = texture2D(cameraTex, vec2((clamp(x, 0.0, 1.0) + eye) * 0.5, vTextureCoord.y));
}
