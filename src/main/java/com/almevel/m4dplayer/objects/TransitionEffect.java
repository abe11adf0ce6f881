/*
 * Draws a shader-driven transition between two textures on a single quad. setTransition or
 * setTransitionForSize chooses a fragment shader by name, builds a TransitionProgram from it and
 * uploads the quad's vertices. draw then binds that program, passes both texture ids and a
 * progress value, and draws the quad as a triangle strip. updateVertices resizes the quad in
 * place, and release frees the program. A transition must be set before draw, which uses the
 * program directly.
 */
package com.almevel.m4dplayer.objects;

import android.opengl.GLES20;

import com.almevel.m4dplayer.R;
import com.almevel.m4dplayer.util.Util;

import java.util.Locale;

import data.VertexArray;
import programs.TransitionProgram;

public class TransitionEffect {
    private VertexArray vertexArray;
    private TransitionProgram program;
    private boolean ready;

    private void bindAttributes() {
        // Each vertex is four floats (16 bytes): an x,y position followed by s,t texture
        // coordinates.
        vertexArray.setVertexAttribPointer(0, this.program.getPositionAttributeLocation(), 2, 16);
        vertexArray.setVertexAttribPointer(2, this.program.getTextureCoordinatesAttributeLocation(), 2, 16);
    }

    /**
     * Builds a width-by-height quad in strip order. For 100 by 50 the vertices are (0,50 | 0,0),
     * (0,0 | 0,1), (100,50 | 1,0) and (100,0 | 1,1). The first three and the last three points
     * form the rectangle's two triangles, and t runs opposite to y.
     */
    private float[] createQuadVertices(int width, int height) {
        return new float[]{
                0.0f * width, 1.0f * height, 0f, 0f,
                0.0f * width, 0.0f * height, 0f, 1f,
                1.0f * width, 1.0f * height, 1f, 0f,
                1.0f * width, 0.0f * height, 1f, 1f
        };
    }

    /**
     * Requires an earlier setTransition; both texture ids and progress are passed to the shader
     * unchanged as uniforms.
     */
    public void draw(float[] modelMatrix, int textureId1, int textureId2, float progress)  {
        // Bind transition shader to render on the GPU
        program.useProgram();

        // Set modelMatrix and texture references to the shader program
        program.setUniforms(modelMatrix, textureId1, textureId2, progress);

        // Point to the position and texture coordinates in the vertex array
        this.bindAttributes();

        // Draw a quad using a triangle strip. The four points of the quad are defined by the vertex array
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public boolean setTransitionForSize(String transitionName, int width, int height) {
        return this.setTransition(transitionName, this.createQuadVertices(width, height));
    }

    public boolean setTransition(String transitionName, float[] vertexData) {
        int fragmentShaderResId;
        // Matching ignores case, and Locale.US keeps the lowering independent of the device
        // locale, so GradientWipe or FADE still match.
        String tName = transitionName.toLowerCase(Locale.US);

        if (tName.equals("barn")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_barn;
        } else if (tName.equals("blinds")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_blinds;
        } else if (tName.equals("checkerboard")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_checkerboard;
        } else if (tName.equals("fade")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_fade;
        } else if (tName.equals("gradientwipe")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_gradientwipe;
        } else if (tName.equals("inset")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_inset;
        } else if (tName.equals("iris")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_iris;
        } else if (tName.equals("pixelate")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_pixelate;
        } else if (tName.equals("radialwipe")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_radialwipe;
        } else if (tName.equals("randombars")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_randombars;
        } else if (tName.equals("randomdissolve")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_randomdissolve;
        } else if (tName.equals("slide")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_slide;
        } else if (tName.equals("spiral")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_spiral;
        } else if (tName.equals("stretch")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_stretch;
        } else if (tName.equals("strips")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_strips;
        } else if (tName.equals("wheel")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_wheel;
        } else if (tName.equals("zigzag")) {
            fragmentShaderResId = R.raw.transition_fragment_shader_zigzag;
        } else {
            // Unknown names fall back to the fade shader, so a bad name does not make
            // setTransition fail.
            fragmentShaderResId = R.raw.transition_fragment_shader_fade;
        }

        // Load shaders and link program on the GPU, releasing the one of an earlier call
        release();
        program = new TransitionProgram(Util.getContext(), fragmentShaderResId);

        // Each call builds a new vertex array; updateVertices resizes the quad without rebuilding
        // it.
        vertexArray = new VertexArray(vertexData);

        ready = true;

        return true;
    }

    public void release() {
        if (program != null) {
            program.release();
        }
    }

    /**
     * Does nothing before the first setTransition; after that it rewrites the existing buffer with
     * a quad of the new size.
     */
    public void updateVertices(int width, int height) {
        if (vertexArray != null) {
            vertexArray.updateBuffer(createQuadVertices(width, height));
        }
    }
}
