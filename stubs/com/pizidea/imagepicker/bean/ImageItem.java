// Stand-in for the com.pizidea image picker (not served by any registry reachable here): one
// picked image.
package com.pizidea.imagepicker.bean;

public class ImageItem {

    /** Absolute path of a local copy of the picked image. */
    public String path;
}
