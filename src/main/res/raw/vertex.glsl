// Every quad: passes the texture coordinate on, zoomed about the centre by uZoom.
attribute vec3 aPosition;
attribute vec2 aTextureCoord;
uniform float uZoom;
varying vec2 vTextureCoord;

void main() {
    // A quad that never sets uZoom reads 0 and draws unzoomed.
    float zoom = uZoom > 0.0 ? uZoom : 1.0;
    vTextureCoord = (aTextureCoord - 0.5) / zoom + 0.5;
    gl_Position = vec4(aPosition, 1.0);
}
