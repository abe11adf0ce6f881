/*
 * Creates and destroys the EGL contexts for the GL surface view and publishes their lifetime
 * through the static M4DPlayerView.glReady flag. Each change of the flag is made under this
 * factory's monitor and followed by notifyAll, so code waiting on this object sees the context
 * become ready or go away.
 */
package com.almevel.m4dplayer;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.almevel.m4dplayer.util.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglContextFactory
        implements GLSurfaceView.EGLContextFactory
{
    final M4DPlayerView view;
    private final int clientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;
    /**
     * Requests an OpenGL ES 2 context. The list holds key-value pairs and ends with EGL_NONE.
     */
    private final int[] contextAttribs = { clientVersion, 2, EGL10.EGL_NONE };
    public EglContextFactory(M4DPlayerView paramM4DPlayerView)
    {
        this.view = paramM4DPlayerView;
    }

    public EGLContext createContext(EGL10 paramEGL10, EGLDisplay paramEGLDisplay, EGLConfig paramEGLConfig)
    {
        LogUtil.info("M4DPlayerView", "M4DContextFactory.createContext", "context creation");
        EGLContext localEGLContext = paramEGL10.eglCreateContext(paramEGLDisplay, paramEGLConfig, EGL10.EGL_NO_CONTEXT, this.contextAttribs);
        // The flag is set only after eglCreateContext returns, and waiters are woken under the
        // same monitor.
        synchronized (this)
        {
            M4DPlayerView.glReady = true;
            notifyAll();
        }
        return localEGLContext;
    }

    public void destroyContext(EGL10 paramEGL10, EGLDisplay paramEGLDisplay, EGLContext paramEGLContext)
    {
        LogUtil.info("M4DPlayerView", "M4DContextFactory.destroyContext", "context deletion");
        paramEGL10.eglDestroyContext(paramEGLDisplay, paramEGLContext);
        synchronized (this)
        {
            M4DPlayerView.glReady = false;
            notifyAll();
        }
    }
}
