/*
 * Callable that runs a render source's initializationCall with the stored width and height, and
 * stores the boolean result in the source's isInitialized flag.
 */
package com.almevel.m4dplayer.objects;

import java.util.concurrent.Callable;

/**
 * RenderInitTask.java
 * Class to initialize Render with Task.
 *
 */
public class RenderInitTask implements Callable<Void> {
	private int width;
	private int height;
	final JRenderSource renderSource;

	public RenderInitTask(JRenderSource source, int width, int height) {
		renderSource = source;
		this.width = width;
		this.height = height;
	}

	@Override
	public Void call() {
		renderSource.isInitialized = renderSource.initializationCall(width, height);

		return null;
	}
}
