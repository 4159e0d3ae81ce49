/*
 * Reports this process's memory use to Unity as strings read from Debug.getMemoryInfo, and lets
 * Unity turn the shared plugin log flag on or off.
 */
package com.rennonex.sc14.gametwist;

import android.os.Debug;

public class NativeToolsPlugin extends Plugin
{

    @Override
    public String GetUnityObjectName()
    {
        return "NativeToolsPluginManager";
    }

    public String GetTotalMemoryConsumption()
    {
        // The result is the sum of the Dalvik, native and other proportional set sizes, which
        // Debug.MemoryInfo gives in kilobytes; for example 12000, 30000 and 4000 give "46000".
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
	Debug.getMemoryInfo(mi);
	
	return "" + (mi.dalvikPss + mi.nativePss + mi.otherPss);
    }
    
    public void EnableLog(String enableStr){
        // Only the exact string "1" enables logging; any other value, including "true", disables
        // it for every plugin.
        AndroidPlugin.isLogEnabled = enableStr.equals("1");
        logInfo("NativeToolsPlugin", "log enabled = " + AndroidPlugin.isLogEnabled);
    }
    
    public String GetMemoryInfo(){
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        
        return "dalvikPrivateDirty=" + mi.dalvikPrivateDirty +
                ",dalvikSharedDirty=" + mi.dalvikSharedDirty + 
                ",dalvikPss=" + mi.dalvikPss +
                ",nativePrivateDirty=" + mi.nativePrivateDirty +
                ",nativeSharedDirty=" + mi.nativeSharedDirty +
                ",nativePss=" + mi.nativePss +
                ",otherPrivateDirty=" + mi.otherPrivateDirty + 
                ",otherSharedDirty=" + mi.otherSharedDirty +
                ",otherPss=" + mi.otherPss;
    }
}
