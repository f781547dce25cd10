// Stand-in for the AppTracker SDK (an ad service, not rebuilt): the events of a module.
package com.appfireworks.android.listener;

public interface AppModuleListener {
    void onModuleLoaded();

    void onModuleFailed();

    void onModuleClosed();

    void onModuleCached();
}
