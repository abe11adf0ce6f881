/*
 * Builds the border shader pair and looks up its colour attribute. Callers use the program, set
 * the matrix, then point the position and colour attributes at vertex data.
 */
package programs;

import android.content.Context;
import android.opengl.GLES20;

import com.almevel.m4dplayer.R;

/**
 * Fills a shape with its per-vertex colour.
 */
public class BorderProgram extends ShaderProgram {
    private final int aColorLocation;

    public BorderProgram(Context context) {
        super(context, R.raw.border_vertex_shader, R.raw.border_fragment_shader);
        aColorLocation = GLES20.glGetAttribLocation(program, "a_Color");
    }

    /**
     * Only the matrix is a uniform here; colour comes from each vertex.
     */
    public void setUniforms(float[] matrix) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
    }

    public int getColorAttributeLocation() {
        return aColorLocation;
    }

    public void deleteProgram() {
        release();
    }
}
