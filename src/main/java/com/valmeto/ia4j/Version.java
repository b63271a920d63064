/*
 * Resolves the agent's version string once, when the class loads, from jar manifests. It tries the
 * system class loader first, then this class's loader. The first manifest with an Ia4j-Version
 * attribute wins, and its Built-Date is appended in brackets. If nothing is found or an error
 * occurs, the value becomes "!unavailable!".
 */
package com.valmeto.ia4j;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Version {
    public static String version;
    static {
        try {
            version = readVersion(ClassLoader.getSystemClassLoader());
            if (version == null) version = readVersion(Version.class.getClassLoader());
        } catch(Exception e) {
            ;
        } finally {
            if (version == null) version = "!unavailable!";
        }
    }
    private static String readVersion(ClassLoader cl) {
        String version = null;
        try {
            // Lists every manifest visible to the loader, including those of other jars, so the
            // attribute name is what selects this agent's manifest.
            Enumeration<URL> resources = cl.getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                 Manifest manifest;
                 try (InputStream in = resources.nextElement().openStream()) {
                     manifest = new Manifest(in);
                 }
                 Attributes attributes = manifest.getMainAttributes();
                 version = attributes.getValue("Ia4j-Version");

                if(version != null) {
                    // A missing Built-Date attribute shows as "[null]", because string
                    // concatenation renders null that way.
                    version += " [" + attributes.getValue("Built-Date") + "]";
                    return version;
                }
            }
        } catch (Exception e) {
            ;
        }
        return version;
    }
}
