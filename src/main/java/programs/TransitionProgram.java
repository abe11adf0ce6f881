package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Blends two 2D textures by a progress from 0 (first texture) to 1 (second texture), in the pattern
 * of the given fragment shader.
 */
public class TransitionProgram extends ShaderProgram {
    private final int uMatrixLocation;
    private final int uTextureUnit0Location;
    private final int uTextureUnit1Location;
    private final int uProgressLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public TransitionProgram(Context context, int fragmentShaderResourceId) {
        super(context, R.raw.texture_vertex_shader, fragmentShaderResourceId);
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uTextureUnit0Location = GLES20.glGetUniformLocation(program, "u_TextureUnit0");
        uTextureUnit1Location = GLES20.glGetUniformLocation(program, "u_TextureUnit1");
        uProgressLocation = GLES20.glGetUniformLocation(program, "u_Progress");
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    public void setUniforms(float[] matrix, int textureId1, int textureId2, float progress) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform1f(uProgressLocation, progress);
        bindTexture(uTextureUnit0Location, 0, GLES20.GL_TEXTURE_2D, textureId1);
        bindTexture(uTextureUnit1Location, 1, GLES20.GL_TEXTURE_2D, textureId2);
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
