/*
 * Keeps a local copy of a profile ini file that comes from the content provider. getRegistry
 * fetches the file into a ".tmp" file next to the local path. It replaces the local copy only when
 * the fetched file is non-empty and has a PATH_INSTALL value in the client section. IsM4DSynchro
 * refreshes the file this way on every call before it reads one value from the second section.
 */
package com.almevel.m4dplayer.util;

import com.almevel.util.IoUtils;
import com.almevel.util.Storage;

import java.io.File;

public class Registry {

    private static final String REGISRTY_PROVIDER =
            "/config/mcclientprofile.ini";
    private static final String REGISTRY_SECTION_CLIENT = "Registry";
    private static final String REGISTRY_SECTION_M4D =
            "HKEY_LOCAL_MACHINE\\SOFTWARE\\Almevel\\Media4Display Client";

    // Returns true if the registry's HttpSynchro value is 1 or 2
    public static boolean IsM4DSynchro() {
        String registryFilePath = getRegistryPath();
        // The refresh runs first, so a failed fetch returns false even when an older local copy
        // exists.
        if (!getRegistry() || registryFilePath.isEmpty()) {
            return false;
        }
        String result = Storage.MyGetPrivateProfileString(REGISTRY_SECTION_M4D,
                "HttpSynchro", "", registryFilePath);
        // A missing key yields the "" default, which gives false.
        return result.equals("1") || result.equals("2");
    }

    public static boolean getRegistry() {
        boolean regResult = false;
        String registryFilePath = getRegistryPath();
        String tmpRegistryPath = registryFilePath + ".tmp";
        if(!registryFilePath.isEmpty()) {
            // The fetched copy goes to a temporary file first so that an empty or invalid download
            // never overwrites the existing local file.
            MCFileProvider.getFile(REGISRTY_PROVIDER, tmpRegistryPath);
            File tmpRegistryFile = new File(tmpRegistryPath);
            File registryFile = new File(registryFilePath);
            if (tmpRegistryFile.length() > 0) {
                String installPath = Storage.MyGetPrivateProfileString(REGISTRY_SECTION_CLIENT, "PATH_INSTALL", "", tmpRegistryPath);
                if (!installPath.isEmpty()) {
                    IoUtils.copyFile(tmpRegistryFile, registryFile);
                    regResult = true;
                }
            }
            // The temporary file is deleted whether or not it was accepted.
            tmpRegistryFile.delete();
        }
        return regResult;
    }

    private static String getRegistryPath(){
        // The ini file lives in the database folder that Util builds from the storage root.
        String path = Util.getM4DDatabaseFolder();
        if(!path.isEmpty()){
            path += "/mcclientprofile.ini";
        }
        return path;
    }
}
