/*
 * Chooses the EGL configuration for an OpenGL ES 2 surface and prefers multisampling. It asks EGL
 * for configs that have a sample buffer, retries without one when none match, and returns null
 * when neither request matches. From the configs returned, it picks the one with the most samples,
 * up to a limit of 4.
 */
package com.almevel.m4dplayer;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.almevel.m4dplayer.util.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    // Multisampling config chooser
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // Asks for 8-bit RGBA, ES2 rendering, no depth buffer and one sample buffer (index 17).
        int[] attribList = new int[]{
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_NONE
        };

        // Only the first 16 matches are written and examined, and configSpecCount holds how many
        // were returned.
        EGLConfig[] configs = new EGLConfig[16];

        int[] configSpecCount = new int[1];
        egl.eglChooseConfig(display, attribList, configs, configs.length, configSpecCount);

        if (configSpecCount[0] == 0)
        {
            // Without a multisample config, the same attributes with no sample buffer.
            attribList[17] = 0;
            egl.eglChooseConfig(display, attribList, configs, configs.length, configSpecCount);
        }

        if (configSpecCount[0] == 0)
        {
            return (null);
        }

        int maxMultisamples = 0;
        int maxMultisampleIndex = 0;

        // Example: configs reporting 0, 2, 8 and 4 samples pick index 3 with 4 samples, because 8
        // is above the cap; equal counts keep the earlier config. If no config reports 1 to 4
        // samples, index 0 is returned and the logged level is 0.
        for (int i = 0; i < configSpecCount[0]; ++i)
        {
            int[] sampleCount = new int[1];
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_SAMPLES, sampleCount);

            if (sampleCount[0] > maxMultisamples && sampleCount[0] <= 4) // Max 4 samples
            {
                maxMultisamples = sampleCount[0];
                maxMultisampleIndex = i;
            }
        }

        LogUtil.info("M4DPlayerView.java", "M4DPlayerView", "Multisampling level: " + maxMultisamples);
        return (configs[maxMultisampleIndex]);
    }
}
