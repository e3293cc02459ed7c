/*
 * Relative name of the screenshot folder; it ends in File.separator so a file name can be appended
 * directly.
 */
package com.pritario.common;

import java.io.File;

public class ScreenImagePath {
    public static final String screenImageDir = "screenImage" + File.separator;
}
