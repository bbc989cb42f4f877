// Stand-in for cocos2d-x's plugin framework PluginWrapper: the engine and its GL thread are not here, so the task runs at once.
package org.cocos2dx.plugin;

public class PluginWrapper {

    public static void runOnGLThread(Runnable task) {
        task.run();
    }
}
