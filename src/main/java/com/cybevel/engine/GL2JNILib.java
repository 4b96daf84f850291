/*
 * Declares the native entry points for the GL renderer and keeps surface settings that
 * setViewSettings overwrites. createView builds a GL2JNIView, stores it in MainActivity, and adds
 * it to the game layout. setCurrentContext forwards to that view.
 */
package com.cybevel.engine;

public class GL2JNILib {
   public static native void init();
   public static native void initGL();
   public static native void step();
   public static native void destroy();
   public static native void resize(int width, int height);
   public static native void getViewSettings();
   public static native void touchEvent(int action, int x, int y, int pointerId);
   public static native void stateChanged(boolean paused);
   public static native void orientationChanged(int orientation);
   /**
    * Defaults of 16-bit color, 16-bit depth, no stencil and no CSAA, kept until setViewSettings is
    * called.
    */
   public static int mPixelSize = 16;
   public static int mDepthSize = 16;
   public static int mStencilSize = 0;
   public static int mCSAA = 0;
   public static int mDepthNonLinear = 0;
   
   public static void setViewSettings(int pixelSize, int depthSize, int stencilSize, int csaa, int depthNonLinear)
   {
       mPixelSize = pixelSize;
       mDepthSize = depthSize;
       mStencilSize = stencilSize;
       mCSAA = csaa;
       mDepthNonLinear = depthNonLinear;
   }
   public static boolean setCurrentContext(int contextId)
   {
       return MainActivity.getInstance().getGLView().setCurrentContext(contextId);
   }
   

   /**
    * Each call creates and adds a new view, replacing the stored reference. Like any Android view
    * change, addView must run on the UI thread.
    */
   public static void createView()
   {
       MainActivity.getInstance().m_glView = new GL2JNIView(MainActivity.getInstance(), false);
       MainActivity.getInstance().getGameLayout().addView(MainActivity.getInstance().m_glView);
   }
}
