/*
 * Compiles a two-shader program that samples an external (camera) texture and draws it on a quad
 * covering the whole surface. The vertex shader places each corner with a turn-and-scale matrix,
 * which is identity until setScaleFactors sets it. It maps texture coordinates through the
 * SurfaceTexture transform passed to draw. The fragment shader only copies the sampled color. Each
 * instance owns one GL program, freed by release().
 */
package org.fenvavia.ngn.media.glmedia;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture over the whole current surface, turned, scaled and flipped
 * as a PictureCalculator says. It is built in, and must be used and released in, the current EGL
 * context; building it throws RuntimeException on failure.
 */
public class GLESProgram {
	/**
	 * uMVPMatrix moves the quad's corners; uTexMatrix maps (s, t) into the camera buffer.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n"
			+ "uniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec4 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * aPosition;\n"
			+ "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
			+ "}\n";
	/**
	 * Sampling an external texture needs the GL_OES_EGL_image_external extension and a
	 * samplerExternalOES. sTexture is never set, so it reads texture unit 0, the one draw() binds.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "uniform samplerExternalOES sTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ "}\n";
	// a quad over the whole surface (x, y, s, t)
	private static final float[] QUAD = {
			-1f, -1f, 0f, 0f,
			1f, -1f, 1f, 0f,
			-1f, 1f, 0f, 1f,
			1f, 1f, 1f, 1f,
	};

	private final FloatBuffer mQuad;
	private final float[] mMVPMatrix = new float[16];
	private int mProgram;
	private final int mPositionHandle, mTextureCoordHandle, mMVPMatrixHandle, mTexMatrixHandle;

	public GLESProgram() {
		// GL reads the vertices from a direct buffer in native byte order: 16 floats of 4 bytes
		// make 64 bytes.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
		mProgram = GLES20.glCreateProgram();
		final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		GLES20.glAttachShader(mProgram, vertexShader);
		final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		GLES20.glAttachShader(mProgram, fragmentShader);
		GLES20.glLinkProgram(mProgram);
		// The shaders can be deleted once linked, since GL frees them together with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		final int[] linked = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
		// On a failed link the program is deleted and the link log goes into the exception.
		if (linked[0] != GLES20.GL_TRUE) {
			final String log = GLES20.glGetProgramInfoLog(mProgram);
			GLES20.glDeleteProgram(mProgram);
			throw new RuntimeException("Program link failed: " + log);
		}
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		Matrix.setIdentityM(mMVPMatrix, 0);
	}

	/**
	 * The picture turned by the calculator's rotation, then scaled by its factors (its x factor
	 * negated to flip it).
	 */
	public void setScaleFactors(PictureCalculator calculator) {
		Matrix.setIdentityM(mMVPMatrix, 0);
		// The rotation in degrees is applied to each corner first, then the scale. For example, x
		// factor 0.5 with the flip and rotation 90 turn the corner (1, -1) into (1, 1), then scale
		// it to (-0.5, 1).
		Matrix.scaleM(mMVPMatrix, 0, calculator.mHorizontalFlip ? -calculator.mXFactor : calculator.mXFactor, calculator.mYFactor, 1f);
		Matrix.rotateM(mMVPMatrix, 0, calculator.mRotation, 0f, 0f, 1f);
	}

	/**
	 * @param textureId the camera's external texture
	 * @param transform the texture's transform (SurfaceTexture.getTransformMatrix)
	 */
	public void draw(int textureId, float[] transform) {
		// Clearing to opaque black colors whatever the scaled quad leaves uncovered.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, transform, 0);
		// Each vertex is 4 floats (a 16-byte stride). Positions start at float 0 and texture
		// coordinates at float 2, because a Buffer is read from its current position.
		mQuad.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
		// Four vertices drawn as a triangle strip make two triangles that cover the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	public void release() {
		// A zero name marks a released program, so a second call does nothing.
		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
			mProgram = 0;
		}
	}

	private static int loadShader(int type, String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile deletes the shader and carries the compile log in the exception.
		if (compiled[0] == 0) {
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Shader compilation failed: " + log);
		}
		return shader;
	}
}
