package programs;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Draws an external (SurfaceTexture) texture, such as an offscreen web page, with an alpha.
 */
public class ExternalTextureProgram extends ShaderProgram {
    private final int uTextureUnitLocation;
    private final int uAlphaLocation;

    public ExternalTextureProgram(Context context) {
        super(context, R.raw.texture_vertex_shader, R.raw.external_fragment_shader);
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        uAlphaLocation = GLES20.glGetUniformLocation(program, U_ALPHA);
    }

    public void setUniforms(float[] matrix, int textureId, float alpha) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform1f(uAlphaLocation, alpha);
        bindTexture(uTextureUnitLocation, 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    }
}
