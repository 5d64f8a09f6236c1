// cameraTex as it is.
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(cameraTex, vTextureCoord);
}
