/*
 * Blends two 2D textures under one progress value, with the blend pattern coming from the fragment
 * shader resource given to the constructor. One class therefore serves every transition shader
 * that declares the same uniforms.
 */
package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Blends two 2D textures by a progress from 0 (first texture) to 1 (second texture), in the pattern
 * of the given fragment shader.
 */
public class TransitionProgram extends ShaderProgram {
    private final int uTextureUnit0Location;
    private final int uTextureUnit1Location;
    private final int uProgressLocation;

    public TransitionProgram(Context context, int fragmentShaderResourceId) {
        super(context, R.raw.texture_vertex_shader, fragmentShaderResourceId);
        uTextureUnit0Location = GLES20.glGetUniformLocation(program, "u_TextureUnit0");
        uTextureUnit1Location = GLES20.glGetUniformLocation(program, "u_TextureUnit1");
        uProgressLocation = GLES20.glGetUniformLocation(program, "u_Progress");
    }

    /**
     * For example, progress 0.25 is a quarter of the way from textureId1 to textureId2. The
     * fragment shader decides how that fraction maps to each pixel.
     */
    public void setUniforms(float[] matrix, int textureId1, int textureId2, float progress) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform1f(uProgressLocation, progress);
        // Both textures are sampled in one draw, so they need separate units, 0 and 1, and each
        // sampler uniform is pointed at its own unit.
        bindTexture(uTextureUnit0Location, 0, GLES20.GL_TEXTURE_2D, textureId1);
        bindTexture(uTextureUnit1Location, 1, GLES20.GL_TEXTURE_2D, textureId2);
    }
}
