// disparityTex as gray.
uniform sampler2D disparityTex;
varying vec2 vTextureCoord;

void main() {
    float disparity = texture2D(disparityTex, vTextureCoord).r;
    gl_FragColor = vec4(disparity, disparity, disparity, 1.0);
}
