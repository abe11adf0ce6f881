package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Copies a 2D texture as it is.
 */
public class CopyProgram extends ShaderProgram {
    private final int uMatrixLocation;
    private final int uTextureUnitLocation;
    private final int uAlphaLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public CopyProgram(Context context) {
        super(context, R.raw.texture_vertex_shader, R.raw.image_fragment_shader);
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, U_TEXTURE_UNIT);
        uAlphaLocation = GLES20.glGetUniformLocation(program, U_ALPHA);
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    public void setUniforms(float[] matrix, int textureId) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform1f(uAlphaLocation, 1f);
        bindTexture(uTextureUnitLocation, 0, GLES20.GL_TEXTURE_2D, textureId);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }

    public void release() {
        GLES20.glDeleteProgram(program);
    }
}
