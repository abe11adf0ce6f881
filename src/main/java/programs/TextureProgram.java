/*
 * Pairs the video vertex shader with the external fragment shader. For each frame, the caller sets
 * the model matrix, the frame's texture transform, the texture and an alpha in a single
 * setUniforms call.
 */
package programs;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Draws a video frame from an external (SurfaceTexture) texture, through its transform matrix.
 */
public class TextureProgram extends ShaderProgram {
    private final int uTextureMatrixLocation;
    private final int uTextureUnitLocation;
    private final int uAlphaLocation;

    public TextureProgram(Context context) {
        super(context, R.raw.video_vertex_shader, R.raw.external_fragment_shader);
        uTextureMatrixLocation = GLES20.glGetUniformLocation(program, "u_TextureMatrix");
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        uAlphaLocation = GLES20.glGetUniformLocation(program, U_ALPHA);
    }

    public void setUniforms(float[] matrix, float[] textureMatrix, int textureId, float alpha) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        // The texture matrix is uploaded as given, not transposed, next to the model matrix.
        GLES20.glUniformMatrix4fv(uTextureMatrixLocation, 1, false, textureMatrix, 0);
        GLES20.glUniform1f(uAlphaLocation, alpha);
        // External textures must be bound to GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D, to match
        // the external sampler. Unit 0 is used, so this replaces whatever was bound on that unit.
        bindTexture(uTextureUnitLocation, 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    }
}
