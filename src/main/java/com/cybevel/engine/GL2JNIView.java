/*
 * Hosts the engine's OpenGL ES 2 rendering on a GLSurfaceView. The context factory and config
 * chooser are set before setRenderer, which starts the GL thread. The factory records the display,
 * config and root context, the chooser asks the engine for its buffer sizes, and the renderer
 * calls the engine's init, resize and step. Touches and lifecycle changes become Runnables queued
 * onto the GL thread, so the engine sees them between frames. setCurrentContext reads the root
 * context, display and config under the view's monitor, which the factory also holds while it
 * creates or destroys contexts.
 */
package com.cybevel.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view: a GLES 2 surface whose config follows GL2JNILib's view settings, a renderer that
 * drives the engine, and touches and state changes handed to the engine on the GL thread.
 */
public class GL2JNIView extends GLSurfaceView
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Attribute list asking for a client version 2 context; the root and every shared context use
	 * it, so they match.
	 */
	private static final int[] CONTEXT_ATTRIBS = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

	/**
	 * Set by the factory on the GL thread and read by setCurrentContext on engine threads, so
	 * every access is under the view's monitor; m_context goes back to null once the factory
	 * destroys it.
	 */
	private EGLDisplay m_display = null;
	private EGLConfig m_config = null;
	private EGLContext m_context = null;
	// contexts sharing the view's one, each made current on an engine thread by setCurrentContext
	private final SparseArray<EGLContext> m_sharedContexts = new SparseArray<EGLContext>();

	public GL2JNIView(Context context, boolean translucent)
	{
		super(context);
		// Translucency needs both this surface format and the 8-bit alpha config the chooser asks
		// for with the same flag.
		if (translucent)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(translucent));
		setRenderer(new Renderer());
	}

	/**
	 * Makes the GL context of that id, sharing the view's, current on the calling thread; false when the
	 * view has no context yet or EGL refuses.
	 */
	public synchronized boolean setCurrentContext(int contextId)
	{
		// No shared context can be made before the GL thread has created the root context, or
		// after it has destroyed it.
		if (m_context == null)
		{
			return false;
		}
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLContext context = m_sharedContexts.get(contextId);
		// A context is created once per id and reused on later calls, each one sharing objects
		// with the root context.
		if (context == null)
		{
			context = egl.eglCreateContext(m_display, m_config, m_context, CONTEXT_ATTRIBS);
			if (context == null || context == EGL10.EGL_NO_CONTEXT)
			{
				return false;
			}
			m_sharedContexts.put(contextId, context);
		}
		// Bound with no draw or read surface; the result is EGL's own success flag.
		return egl.eglMakeCurrent(m_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The masked action drops the pointer index bits, so ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP reach the engine as such, with the pointer id sent separately.
		final int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++)
		{
			// A move carries every pointer's position, so each pointer is sent; any other action
			// concerns only the pointer at the action index. Example: with two fingers down and
			// the second lifting, only index 1 is sent, with ACTION_POINTER_UP.
			if (action != MotionEvent.ACTION_MOVE && i != event.getActionIndex())
			{
				continue;
			}
			// The values are copied into finals because the runnable runs later on the GL thread
			// and does not read the event then.
			final int x = (int) event.getX(i);
			final int y = (int) event.getY(i);
			final int pointerId = event.getPointerId(i);
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					GL2JNILib.touchEvent(action, x, y, pointerId);
				}
			});
		}
		// Every touch is consumed, so the view keeps receiving the rest of each gesture.
		return true;
	}

	@Override
	public void onPause()
	{
		// The pause is queued before the GL thread pauses, and the resume only after it runs
		// again, so the engine hears of the pause first and of the resume last.
		queueStateChanged(true);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		queueStateChanged(false);
	}

	private void queueStateChanged(final boolean paused)
	{
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				GL2JNILib.stateChanged(paused);
			}
		});
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				GL2JNILib.orientationChanged(newConfig.orientation);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// the GL thread has stopped once super returns, so the engine is destroyed with nothing else running in it
		super.onDetachedFromWindow();
		GL2JNILib.destroy();
	}

	private class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			// Same monitor as setCurrentContext, so an engine thread never sees a display without
			// its config and root context.
			synchronized (GL2JNIView.this)
			{
				m_display = display;
				m_config = config;
				m_context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, CONTEXT_ATTRIBS);
				return m_context;
			}
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			synchronized (GL2JNIView.this)
			{
				// Shared contexts are destroyed before the root they share with, and the map is
				// emptied so setCurrentContext creates fresh ones against the next root.
				for (int i = 0; i < m_sharedContexts.size(); i++)
				{
					egl.eglDestroyContext(display, m_sharedContexts.valueAt(i));
				}
				m_sharedContexts.clear();
				egl.eglDestroyContext(display, context);
				m_context = null;
			}
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		private final boolean m_translucent;

		ConfigChooser(boolean translucent)
		{
			m_translucent = translucent;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// the engine answers with GL2JNILib.setViewSettings
			GL2JNILib.getViewSettings();
			// Example: a pixel size of 16 asks for 5, 6 and 5 bits of red, green and blue; 24 or
			// 32 asks for 8 bits each.
			boolean rgb565 = GL2JNILib.mPixelSize <= 16;
			// EGL_SAMPLE_BUFFERS is 1 only when samples are asked for: mCSAA of 4 gives one sample
			// buffer with 4 samples, and 0 gives none.
			int[] attribs = {
				EGL10.EGL_RED_SIZE, rgb565 ? 5 : 8,
				EGL10.EGL_GREEN_SIZE, rgb565 ? 6 : 8,
				EGL10.EGL_BLUE_SIZE, rgb565 ? 5 : 8,
				EGL10.EGL_ALPHA_SIZE, m_translucent ? 8 : 0,
				EGL10.EGL_DEPTH_SIZE, GL2JNILib.mDepthSize,
				EGL10.EGL_STENCIL_SIZE, GL2JNILib.mStencilSize,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_SAMPLE_BUFFERS, GL2JNILib.mCSAA > 0 ? 1 : 0,
				EGL10.EGL_SAMPLES, GL2JNILib.mCSAA,
				EGL10.EGL_NONE
			};
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// Only the first matching config is fetched; a failed call or no match stops view
			// setup with an exception listing the sizes asked for.
			if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0)
			{
				throw new IllegalArgumentException("no EGL config for pixel size " + GL2JNILib.mPixelSize + ", depth "
						+ GL2JNILib.mDepthSize + ", stencil " + GL2JNILib.mStencilSize + ", samples " + GL2JNILib.mCSAA);
			}
			return configs[0];
		}
	}

	private static class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * m_initialized lives as long as the renderer, and so as the view: a recreated surface
		 * runs only initGL, since its new context has none of the old GL objects.
		 */
		private boolean m_initialized = false;
		private boolean m_firstFrame = true;

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			if (!m_initialized)
			{
				m_initialized = true;
				GL2JNILib.init();
			}
			GL2JNILib.initGL();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			GL2JNILib.resize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			if (m_firstFrame)
			{
				m_firstFrame = false;
				// Runs once, on the GL thread, before the first engine step.
				MainActivity.getInstance().runFirstFrame();
			}
			GL2JNILib.step();
		}
	}
}
