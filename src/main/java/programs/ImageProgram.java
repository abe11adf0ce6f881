/*
 * Draws textured geometry with the shared texture vertex shader and a chosen fragment shader.
 * Subclasses supply a different fragment shader and texture target, as the external-texture
 * program does.
 */
package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Draws a 2D texture with an alpha.
 */
public class ImageProgram extends ShaderProgram {
    private final int uTextureUnitLocation;
    private final int uAlphaLocation;
    /**
     * This target is used on every bind, so it must match the sampler type declared in the
     * fragment shader.
     */
    private final int textureTarget;

    public ImageProgram(Context context) {
        this(context, R.raw.image_fragment_shader, GLES20.GL_TEXTURE_2D);
    }

    protected ImageProgram(Context context, int fragmentShaderResourceId, int textureTarget) {
        super(context, R.raw.texture_vertex_shader, fragmentShaderResourceId);
        this.textureTarget = textureTarget;
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        uAlphaLocation = GLES20.glGetUniformLocation(program, U_ALPHA);
    }

    public void setUniforms(float[] matrix, int textureId, float alpha) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform1f(uAlphaLocation, alpha);
        // Texture unit 0 is always used, so the sampler uniform is set to 0 and any earlier
        // binding on that unit is replaced.
        bindTexture(uTextureUnitLocation, 0, textureTarget, textureId);
    }

    public void deleteProgram() {
        release();
    }
}
