/*
 * Holds the id of the active module, 0 until setActiveModule is first called.
 */
package com.wellaren.context;

public class ModuleManager {
    public long activeModuleId;

    public void setActiveModule(long moduleId) {
        activeModuleId = moduleId;
    }
}
