/*
 * Builds OpenGL ES 2.0 programs: it compiles a vertex shader and a fragment shader, links them,
 * and in debuggable builds validates the result. Each step returns a GL handle, with 0 meaning
 * failure. When a step fails, it logs the failure, deletes the objects it created and returns 0.
 * GLES20 calls need a current GL context, so these methods must run on the thread that owns one.
 */
package com.almevel.m4dplayer.util;

import android.opengl.GLES20;

import com.almevel.m4dplayer.M4DClientApplication;

public abstract class ShaderHelper {

    /**
     * A 0 from either compile is passed to linkProgram unchanged, so the caller only needs to
     * check the final handle.
     */
    public static int createProgram(String vertShader, String fragShader) {
        int vertShaderId = compileVertexShader(vertShader);
        int fragShaderId = compileFragmentShader(fragShader);
        int programId = linkProgram(vertShaderId, fragShaderId);
        // Validation depends on the current GL state, so it serves here only as a logged debug aid
        // and its result is ignored.
        if (M4DClientApplication.debuggable) {
            validateProgram(programId);
        }
        return programId;
    }

    public static int compileVertexShader(String shaderCode) {
        return compileShader(GLES20.GL_VERTEX_SHADER, shaderCode);
    }

    public static int compileFragmentShader(String shaderCode) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCode);
    }

    private static int compileShader(int shaderType, String shaderCode) {
        // Create a new shader object.
        final int shaderHandle = GLES20.glCreateShader(shaderType);

        // glCreateShader returns 0 if it cannot create the object or the shader type is invalid.
        if (shaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(shaderHandle, shaderCode);

            // Compile the shader.
            GLES20.glCompileShader(shaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            // The status is written into compileStatus[0], where 0 means GL_FALSE.
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                // The source and the info log are read before deletion because the log is lost
                // once the shader is deleted.
                LogUtil.verbose("ShaderHelper", "compileShader", "Results of compiling source: " + "\n" + shaderCode + "\n" + GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                LogUtil.error("ShaderHelper", "compileShader", "Compilation of shader failed");
                return 0;
            }
        } else {
            LogUtil.error("ShaderHelper", "compileShader", "Could not create a new shader");
            return 0;
        }

        return shaderHandle;
    }

    public static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        // Create a new program object.
        final int programHandle = GLES20.glCreateProgram();
        // glCreateProgram returns 0 if it cannot create the object.
        if (programHandle != 0) {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader(programHandle, vertexShaderHandle);

            // Bind the fragment shader to the program.
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(programHandle);

            // Delete the shaders as the program has already been linked.
            GLES20.glDeleteShader(vertexShaderHandle);
            // Deleting only flags the shaders; GL frees them once the program is deleted, and the
            // linked program keeps working. The shaders are deleted even when linking fails, so
            // their handles are invalid after this call either way.
            GLES20.glDeleteShader(fragmentShaderHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                LogUtil.verbose("ShaderHelper", "linkProgram", "Results of linking program:\n" + GLES20.glGetProgramInfoLog(programHandle));
                // The failed program is freed before returning 0, so no handle leaks to the
                // caller.
                GLES20.glDeleteProgram(programHandle);
                LogUtil.error("ShaderHelper", "linkProgram", "Linking of program failed");
                return 0;
            }
        } else {
            LogUtil.error("ShaderHelper", "linkProgram", "Could not create a new program");
            return 0;
        }

        return programHandle;
    }

    @SuppressWarnings({"SameReturnValue", "UnusedReturnValue"})
    public static boolean validateProgram(int programId) {
        // Checks whether the program can run with the current GL state, such as bound textures and
        // samplers.
        GLES20.glValidateProgram(programId);
        final int[] validateStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_VALIDATE_STATUS, validateStatus, 0);
        LogUtil.verbose("ShaderHelper", "validateProgram", "validateStatus=" + validateStatus[0] + ", programInfoLog=" + GLES20.glGetProgramInfoLog(programId));
        // Returns true when the validate status is nonzero. createProgram ignores this result and
        // relies on the log.
        return validateStatus[0] != 0;
    }
}
