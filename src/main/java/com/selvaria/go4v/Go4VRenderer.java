/*
 * Renders one camera-derived frame to the current framebuffer with one of four shader programs,
 * picked by the render mode. Each renderFourView call first runs the disparity estimator on the
 * input texture. It then binds the input on texture unit 0 and the disparity result on unit 1,
 * sets gain, convergence and a derived zoom uniform, and draws a full-screen quad. Gain,
 * convergence and mode are plain fields read at render time, so setters take effect on the next
 * frame. All GL work needs a context current on the calling thread.
 */
package com.selvaria.go4v;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvaria.mylibrary.R;

class Go4VRenderer {

    private final QuadRenderer mGo4vQuadRenderer;
    private final QuadRenderer mStereoQuadRenderer;
    private final QuadRenderer mDisparityQuadRenderer;
    private final QuadRenderer mPassThruQuadRenderer;
    private final GlDisparityEstimator mGlDisparityEstimator;
    private final GlPreConvergenceEstimator mGlPreConvergenceEstimator;
    @NonNull
    private RenderMode mRenderMode = RenderMode.GO4V;
    private float mGain = 0.5f;
    private float mConvergence = 0.0f;


    /**
     * Builds GL programs and estimators, so a GL context must be current; the disparity estimator
     * samples INTERNAL (2D) textures while the pre-convergence estimator samples an EXTERNAL one.
     */
    Go4VRenderer(final Context context, @NonNull final TextureShape preferredShape, @Nullable final SamplerType userSampler) {
        mGlDisparityEstimator = new GlDisparityEstimator(context, preferredShape, SamplerType.INTERNAL);
        mGlPreConvergenceEstimator = new GlPreConvergenceEstimator(context, SamplerType.EXTERNAL);

        GlUtils.checkGlError();

        // All four programs share the vertex shader and differ only in their fragment shader;
        // userSampler is passed through to each.
        mGo4vQuadRenderer = new QuadRenderer(context, R.raw.vertex, R.raw.go4v_fragment, userSampler);
        mStereoQuadRenderer = new QuadRenderer(context, R.raw.vertex, R.raw.stereo_fragment, userSampler);
        mDisparityQuadRenderer = new QuadRenderer(context, R.raw.vertex, R.raw.disparity_fragment, userSampler);
        mPassThruQuadRenderer = new QuadRenderer(context, R.raw.vertex, R.raw.passthru_fragment, userSampler);
    }

    void setRenderMode(@NonNull final RenderMode renderMode) {
        if (renderMode == null)
            throw new NullPointerException();
        mRenderMode = renderMode;
    }
    RenderMode getRenderMode() {
        return mRenderMode;
    }


    void setGain(final float gain) {
        mGain = gain;
    }

    void setConvergence(final float convergence) {
        mConvergence = convergence;
    }

    void renderFourView(final int tex2DType, final int textureId, final DisparityAnalysisCallback disparityAnalysisCallback, final int fbwidth, final int fbheight) {
        // The estimator runs on every frame in every mode; its returned texture name is only drawn
        // by GO4V and DISPARITY.
        int useDisparityTexture = mGlDisparityEstimator.convertStereoToDisparityTexture(tex2DType, textureId, disparityAnalysisCallback);

        switch (mRenderMode){
            case STEREO:
            case PASSTHRU:
                // Stereo and pass-through shaders get -1 in place of the disparity texture name.
                useDisparityTexture = -1;
                break;

            case GO4V:
            case DISPARITY:
                break;

            default:
                throw new RuntimeException("renderFourView: bad renderMode !!");
        }

        GLES20.glViewport(0, 0, fbwidth, fbheight);

        final QuadRenderer renderer;
        switch (mRenderMode){
            case STEREO:
                renderer = mStereoQuadRenderer;
                break;

            case PASSTHRU:
                renderer = mPassThruQuadRenderer;
                break;

            case GO4V:
                renderer = mGo4vQuadRenderer;
                break;

            case DISPARITY:
                renderer =  mDisparityQuadRenderer;
                break;

            default:
                throw new IllegalStateException();
        }

        renderer.prerender();

        // Uniform locations are looked up per frame on the chosen program; a shader lacking one of
        // these uniforms yields location -1, which glUniform calls ignore.
        final int cameraTexLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "cameraTex");
        GLES20.glActiveTexture(GLES32.GL_TEXTURE0);
        GlUtils.checkGlError();
        GLES32.glBindTexture(tex2DType, textureId);
        GlUtils.checkGlError();
        GLES32.glUniform1i(cameraTexLocation, 0);
        GlUtils.checkGlError();

        final int disparityTextureLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "disparityTex");
        GLES20.glActiveTexture(GLES32.GL_TEXTURE1);
        GlUtils.checkGlError();
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, useDisparityTexture);
        GlUtils.checkGlError();
        GLES32.glUniform1i(disparityTextureLocation, 1);
        GlUtils.checkGlError();

        final int gainLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "uGain");
        GLES32.glUniform1f(gainLocation, mGain);
        GlUtils.checkGlError();

        final int convergenceLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "uConvergence");
        GLES32.glUniform1f(convergenceLocation, mConvergence);
        GlUtils.checkGlError();

        final int zoomLocationVS = GLES32.glGetUniformLocation(renderer.getProgram(), "uZoom");
        // Zoom grows with gain times the absolute convergence: gain 0.5 and convergence -0.2 give
        // 1 + 2*0.5*0.2 = 1.2, while zero convergence keeps 1.0.
        final float zoom = 1.0f + 2.0f * mGain * Math.abs(mConvergence);
        GLES32.glUniform1f(zoomLocationVS, zoom);
        GlUtils.checkGlError();

        renderer.render();
    }
    /**
     * Passes the camera texture to the pre-convergence estimator, which reports through the given
     * callback.
     */
    void preConvergenceEstimator (int tex2DType, int textureId, PreConvergenceCallback preConvergenceCallback)
    {
        mGlPreConvergenceEstimator.calcPreConvergence(tex2DType, textureId, preConvergenceCallback);
    }


    void changePreConvergenceBitmapSize (Size bitmapSize)
    {
        mGlPreConvergenceEstimator.changePreConvergenceBitmapSize(bitmapSize);
    }

    /**
     * Frees all four programs and both estimators; needs the same GL context current that created
     * them.
     */
    void release() {
        mGo4vQuadRenderer.release();
        mPassThruQuadRenderer.release();
        mStereoQuadRenderer.release();
        mDisparityQuadRenderer.release();
        mGlDisparityEstimator.release();
        mGlPreConvergenceEstimator.release();
    }
}
