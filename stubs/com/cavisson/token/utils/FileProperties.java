// Stand-in for the maker's FileProperties, which can't be had: the work directory comes from the
// system property "workPath" (set with -DworkPath=... on the start command).
package com.cavisson.token.utils;

public class FileProperties {

    public static String getWorkPath() {
        return System.getProperty("workPath");
    }
}
