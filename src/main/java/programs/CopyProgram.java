package programs;

import android.content.Context;

/**
 * Copies a 2D texture as it is.
 */
public class CopyProgram extends ImageProgram {
    public CopyProgram(Context context) {
        super(context);
    }

    public void setUniforms(float[] matrix, int textureId) {
        setUniforms(matrix, textureId, 1f);
    }
}
