// SamplerType.INTERNAL: cameraTex is a plain 2D texture.
precision mediump float;
uniform sampler2D cameraTex;
