package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.util.ResourceUtil;
import com.almevel.m4dplayer.util.ShaderHelper;

/**
 * A GL program linked from a vertex and a fragment shader held in raw resources. It must be built
 * and used on the thread owning the GL context.
 */
abstract class ShaderProgram {
    protected static final String U_MATRIX = "u_Matrix";
    protected static final String U_TEXTURE_UNIT = "u_TextureUnit";
    protected static final String U_ALPHA = "u_Alpha";
    protected static final String A_POSITION = "a_Position";
    protected static final String A_TEXTURE_COORDINATES = "a_TextureCoordinates";

    protected final int program;
    protected final int uMatrixLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    protected ShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
        program = ShaderHelper.createProgram(
                ResourceUtil.readRawResource(context, vertexShaderResourceId),
                ResourceUtil.readRawResource(context, fragmentShaderResourceId));
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, A_TEXTURE_COORDINATES);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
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

    /**
     * Binds the texture of the given target to a texture unit and points the sampler at it.
     */
    protected static void bindTexture(int uniformLocation, int unit, int target, int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(uniformLocation, unit);
    }
}
