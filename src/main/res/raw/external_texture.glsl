// SamplerType.EXTERNAL: cameraTex is an external (camera or video) texture.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES cameraTex;
