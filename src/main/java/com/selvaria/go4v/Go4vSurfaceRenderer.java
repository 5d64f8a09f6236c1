/*
 * Runs a dedicated render thread that owns an EGL output surface and a detached SurfaceTexture,
 * and turns each producer frame into the processed image on that surface. The thread sets up GL
 * objects, hands the SurfaceTexture to the caller, then waits on a shared lock. Frame-available
 * events and the public setters set a request flag and notify that lock. Each drawn frame copies
 * the external camera texture into an offscreen framebuffer through a shift shader driven by the
 * pre-convergence value. It then passes that framebuffer's color texture to the four-view
 * renderer.
 */
package com.selvaria.go4v;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES32;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.selvaria.go4v.glutils.FrameBufferTexture;
import com.selvaria.go4v.glutils.InputSurface;
import com.selvaria.mylibrary.R;

import java.util.Objects;

public class Go4vSurfaceRenderer {
	private final SurfaceTextureCallback mSurfaceTextureCallback;
	private final DisparityAnalysisCallback mDisparityAnalysisCallback;
	private final PreConvergenceCallback mPreConvergenceCallback;
	private final Context mContext;
	private final @NonNull
	TextureShape mTextureShape;
	private final InputSurface mInputSurface;
	private final Object mSyncObject = new Object();
	private boolean mRenderRequested;
	private boolean mReleased;
	private int mTextureId;
	private SurfaceTexture mSurfaceTexture;
	/**
	 * Volatile because it is created lazily on the render thread but read by setters on caller
	 * threads; null until the first frame is drawn.
	 */
	private volatile Go4VRenderer mGo4vRenderer;
	private QuadRenderer mCameraToFrameBuffer;
	private FrameBufferTexture mFrameBufferTexture;
	private float mPreConvergence;
	private int mInputSurfaceWidth;
	private int mInputSurfaceHeight;

	public Go4vSurfaceRenderer(final Context context, final Surface inputSurface, final TextureShape textureShape, @NonNull final SurfaceTextureCallback surfaceTextureCallback) {
		this(context, inputSurface, textureShape, surfaceTextureCallback, null, null);
	}

	public Go4vSurfaceRenderer(final Context context, final Surface inputSurface, final TextureShape textureShape, @NonNull final SurfaceTextureCallback surfaceTextureCallback, @Nullable final DisparityAnalysisCallback disparityAnalysisCallback) {
		this(context, inputSurface, textureShape, surfaceTextureCallback, disparityAnalysisCallback, null);
	}

	/**
	 * Both analysis callbacks may be null; the render thread starts here, so the SurfaceTexture
	 * callback can run while the caller is still returning from this constructor.
	 */
	public Go4vSurfaceRenderer(final Context context, final Surface inputSurface, final TextureShape textureShape, final SurfaceTextureCallback surfaceTextureCallback, final DisparityAnalysisCallback disparityAnalysisCallback, final PreConvergenceCallback preConvergenceCallback) {
		mContext = context;
		mInputSurface = new InputSurface(inputSurface);
		mSurfaceTextureCallback = surfaceTextureCallback;
		mTextureShape = Objects.requireNonNull(textureShape);
		mDisparityAnalysisCallback = disparityAnalysisCallback;
		mPreConvergenceCallback = preConvergenceCallback;

		final Thread renderThread = new Thread() {
			@Override
			public void run() {
				initRendering();
				drawLoop();
			}
		};
		renderThread.setName("go4v_renderer");
		renderThread.start();
	}

	@WorkerThread
	private void initRendering() {
		mInputSurface.makeCurrent();
		// The boolean constructor makes a SurfaceTexture detached from any GL context; drawFrame
		// attaches it to mTextureId for each frame and detaches it afterwards.
		mSurfaceTexture = new SurfaceTexture(false);
		mCameraToFrameBuffer = new QuadRenderer(mContext, R.raw.vertex, R.raw.shifter_shader_fragment, null);

		final int[] textures = new int[1];
		GLES32.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GlUtils.checkGlError();

		// The framebuffer matches the output surface size, and drawFrame recreates it whenever
		// that size changes.
		mInputSurfaceWidth = mInputSurface.getWidth();
		mInputSurfaceHeight = mInputSurface.getHeight();
		mFrameBufferTexture = new FrameBufferTexture(mInputSurfaceWidth, mInputSurfaceHeight, false);

		// The producer's buffers are 1000x1000 unless the producer sets its own size.
		mSurfaceTexture.setDefaultBufferSize(1000, 1000);
		// Called on the render thread while the context is current; the frame listener is attached
		// afterwards, and from then on each new frame requests a render.
		mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
		mSurfaceTexture.setOnFrameAvailableListener(s -> requestRender());
		GlUtils.checkGlError();

		// The context is released between frames; each drawFrame makes it current again.
		mInputSurface.makeUnCurrent();
	}

	@WorkerThread
	private void drawLoop() {
		try {
			synchronized (mSyncObject) {
				do {
					// drawLoop holds the lock while drawing, so requestRender and release block
					// until this wait. A request or release made before the first wait is seen by
					// the flags instead of a notify, and the flag check skips spurious wakeups.
					if (!mRenderRequested && !mReleased)
						mSyncObject.wait();
					if (mRenderRequested) {
						mRenderRequested = false;
						drawFrame();
					}
				} while (!mReleased);

				// Freed on the render thread, after the loop sees mReleased, with the context current.
				mInputSurface.makeCurrent();
				if (mGo4vRenderer != null)
					mGo4vRenderer.release();
				if (mFrameBufferTexture != null)
					mFrameBufferTexture.freeBuffers();
				if (mCameraToFrameBuffer != null)
					mCameraToFrameBuffer.release();
				GLES32.glDeleteTextures(1, new int[]{mTextureId}, 0);
				mSurfaceTexture.release();
				GlUtils.checkGlError();
				mInputSurface.makeUnCurrent();
				mInputSurface.release();
			}
		} catch (final InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@WorkerThread
	private void drawFrame() {
		mInputSurface.makeCurrent();

		mSurfaceTexture.attachToGLContext(mTextureId);
		mSurfaceTexture.updateTexImage();

		final int width = mInputSurface.getWidth();
		final int height = mInputSurface.getHeight();
		// On a size change the old framebuffer is freed before a new one of the surface's size
		// replaces it, so the offscreen pass always matches the output.
		if (width != mInputSurfaceWidth || height != mInputSurfaceHeight) {
			mFrameBufferTexture.freeBuffers();
			mInputSurfaceWidth = width;
			mInputSurfaceHeight = height;
			mFrameBufferTexture = new FrameBufferTexture(mInputSurfaceWidth, mInputSurfaceHeight, false);
		}

		// Created here rather than in initRendering, so its programs are built on the render
		// thread with the context current at the first frame.
		if (mGo4vRenderer == null) {
			mGo4vRenderer = new Go4VRenderer(mContext, mTextureShape, SamplerType.INTERNAL);
		}

		// Pre-convergence is estimated from the raw external camera texture, before the shift
		// shader is applied.
		if (mPreConvergenceCallback != null)
			mGo4vRenderer.preConvergenceEstimator(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId, mPreConvergenceCallback);

		// Pass one: draw the camera texture into the offscreen framebuffer, shifted by
		// mPreConvergence, after clearing it to green.
		FrameBufferTexture.useFrameBuffer(mFrameBufferTexture);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glViewport(0, 0, mInputSurface.getWidth(), mInputSurface.getHeight());
		GLES32.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
		GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);

		mCameraToFrameBuffer.prerender();

		final int preConvergenceLocation = GLES32.glGetUniformLocation(mCameraToFrameBuffer.getProgram(), "uPreConvergence");
		GLES32.glUniform1f(preConvergenceLocation, mPreConvergence);
		GlUtils.checkGlError();

		mCameraToFrameBuffer.render();
		GlUtils.checkGlError();

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

		// Pass two: back on the default framebuffer, the offscreen color texture is sampled as a
		// plain 2D texture by the four-view renderer.
		FrameBufferTexture.useFrameBuffer(null);

		mGo4vRenderer.renderFourView(GLES10.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture(), mDisparityAnalysisCallback, mInputSurface.getWidth(), mInputSurface.getHeight());

		// Detaching lets the next frame attach the SurfaceTexture again to the same texture name.
		mSurfaceTexture.detachFromGLContext();
		mInputSurface.swapBuffers();
		mInputSurface.makeUnCurrent();
	}

	/**
	 * Applies only once the renderer exists; before the first frame the gain is not kept and the
	 * call only requests a render.
	 */
	public void setGain(final float gain) {
		if (mGo4vRenderer != null)
			mGo4vRenderer.setGain(gain);
		requestRender();
	}

	public void setConvergence(final float convergence) {
		if (mGo4vRenderer != null)
			mGo4vRenderer.setConvergence(convergence);
		requestRender();
	}

	/**
	 * Kept on this object, so it is used from the very first frame.
	 */
	public void setPreConvergence(final float preConvergence) {
		mPreConvergence = preConvergence;
		requestRender();
	}

	/**
	 * Like gain, the mode is only stored once the renderer exists.
	 */
	public void setRenderMode(final RenderMode renderMode) {
		if (mGo4vRenderer != null)
			mGo4vRenderer.setRenderMode(renderMode);
		requestRender();
	}

	/**
	 * Before the renderer exists this reports GO4V, which is also the renderer's own default mode.
	 */
	public RenderMode getRenderMode() {
		return mGo4vRenderer != null ? mGo4vRenderer.getRenderMode() : RenderMode.GO4V;
	}

	/**
	 * The flag is set before taking the lock, so a request made while a frame is drawing is picked
	 * up on the next loop pass without waiting.
	 */
	private void requestRender() {
		mRenderRequested = true;
		synchronized (mSyncObject) {
			mSyncObject.notifyAll();
		}
	}

	/**
	 * Requires that a frame has been drawn, since the first drawFrame creates the renderer.
	 */
	public void changePreConvergenceBitmapSize(final Size bitmapSize) {
		mGo4vRenderer.changePreConvergenceBitmapSize(bitmapSize);
	}

	/**
	 * drawLoop finishes its current frame, leaves the loop and frees GL objects, the SurfaceTexture
	 * and the EGL surface on its own thread.
	 */
	public void release() {
		mReleased = true;
		synchronized (mSyncObject) {
			mSyncObject.notifyAll();
		}
	}

	public interface SurfaceTextureCallback {
		void onSurfaceTextureReady(@NonNull SurfaceTexture surfaceTexture);
	}

}
