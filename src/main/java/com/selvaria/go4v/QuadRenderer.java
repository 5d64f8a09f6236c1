/*
 * Draws a full-screen quad as two triangles through a shader program built from a vertex and a
 * fragment raw resource. Vertex data sits in one interleaved direct float buffer. prerender clears
 * the target, binds the program and points both attributes into that buffer, and render issues the
 * draw, so callers set their uniforms between the two calls.
 */
package com.selvaria.go4v;

import android.content.Context;
import android.opengl.GLES32;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.selvaria.go4v.glutils.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class QuadRenderer {

	private static final int FLOAT_SIZE_BYTES = 4;
	private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
	private final ShaderProgram mProgram;
	private final FloatBuffer mTriangleVertices;
	private final int mPositionLocation;
	private final int mTextureLocation;

	public QuadRenderer(final Context context, @RawRes final int vertexFileResourceId, @RawRes final int fragmentFileResourceId, @Nullable final SamplerType userSampler) {

		// Texture v runs against y: the top edge y=+1 samples v=0 and the bottom edge y=-1 samples
		// v=1.
		final float[] triangleVerticesData = {
				//x,y,z     u,v
				-1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
				+1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
				-1.0f, +1.0f, 0.0f, 0.0f, 0.0f,

				+1.0f, +1.0f, 0.0f, 1.0f, 0.0f,
				+1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
				-1.0f, +1.0f, 0.0f, 0.0f, 0.0f};

		// Client-side vertex arrays need a direct buffer in native byte order.
		mTriangleVertices = ByteBuffer.allocateDirect(triangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTriangleVertices.put(triangleVerticesData).position(0);

		// Clear color and face culling are context-wide state, so a context must be current here,
		// and later glClearColor calls replace the magenta.
		GLES32.glClearColor(1, 0, 1, 1);
		GLES32.glDisable(GLES32.GL_CULL_FACE);

		mProgram = new ShaderProgram(context, vertexFileResourceId, fragmentFileResourceId, userSampler);
		GlUtils.checkGlError();

		//prepare shader program
		mPositionLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aPosition");
		GlUtils.checkGlError();

		mTextureLocation = GLES32.glGetAttribLocation(mProgram.getHandle(), "aTextureCoord");
		GlUtils.checkGlError();
	}

	public int getProgram() {
		return mProgram.getHandle();
	}

	public void prerender() {

		// Clears whichever framebuffer is bound, using the context's current clear color.
		GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT | GLES32.GL_DEPTH_BUFFER_BIT);//clear frame

		GLES32.glUseProgram(mProgram.getHandle());
		GlUtils.checkGlError();

		// The buffer position sets where GL starts reading: float 0 for x,y,z and float 3 for u,v,
		// each with a 20-byte stride.
		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		GLES32.glVertexAttribPointer(mPositionLocation, 3, GLES32.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		GlUtils.checkGlError();

		mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
		GLES32.glEnableVertexAttribArray(mPositionLocation);
		GlUtils.checkGlError();

		GLES32.glVertexAttribPointer(mTextureLocation, 2, GLES32.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
		GlUtils.checkGlError();

		GLES32.glEnableVertexAttribArray(mTextureLocation);
		GlUtils.checkGlError();

	}

	public void render() {
		final int numberOfVertices = 6;
		GLES32.glDrawArrays(GLES32.GL_TRIANGLES, 0, numberOfVertices);
		GlUtils.checkGlError();
	}

	public void release() {
		mProgram.release();
	}

}
