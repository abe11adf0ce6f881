/*
 * On API levels 26 and 27 only, handle finds a hidden static Thread method by reflection and calls
 * it. If the returned object is an UncaughtExceptionHandler, it passes the error to that handler
 * for the current thread. The method lookup runs once and is cached in _preHandler. While that
 * field still holds this, no lookup has been done yet. After the lookup it holds the Method, or
 * null if none was found, so a failed lookup is not retried.
 */
package exceptions;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import handlers.ExceptionHandler;

import tasks.AbstractHandler;
import tasks.Task;

/**
 * <p>On API levels 26 and 27, passes handled errors to the pre-handler returned by
 * the hidden static method <code>Thread.getUncaughtExceptionPreHandler()</code>,
 * looked up by reflection.</p>
 */
public final class UncaughtExceptionFixer extends
        AbstractHandler
        implements ExceptionHandler
{
    public UncaughtExceptionFixer() {
        super(NAME);
    }

    // holds this until the reflective lookup has run
    private volatile Object _preHandler = this;

    private final Method getUncaughtPreHandler()
    {
        final Object pre = this._preHandler;
        if (pre != this)
            return (Method) pre;

        Method get = null;
        try {
            get = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // invoke is later called with a null receiver, so a method that is not public or not
            // static is treated as absent.
            if (!Modifier.isPublic(get.getModifiers()) || !Modifier.isStatic(get.getModifiers()))
                get = null;
        } catch (final Throwable ignored) {
        }
        // Concurrent first calls may each do the lookup, but every call stores the same result.
        return (Method) (this._preHandler = get);
    }

    @Override
    public void handle(Task task, Throwable error) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            final Method get = getUncaughtPreHandler();
            Object get_result = null;
            // Any exception thrown by the invoked method comes out of handle as an
            // InvocationTargetException.
            if (get != null) get_result = get.invoke(null, (Object[])null);

            Thread.UncaughtExceptionHandler pre = null;
            if (get_result instanceof Thread.UncaughtExceptionHandler)
            {
                pre = ((Thread.UncaughtExceptionHandler) get_result);
            }
            // The thread passed is the caller's current thread.
            if (pre != null) pre.uncaughtException(Thread.currentThread(), error);
        }
    }

}
