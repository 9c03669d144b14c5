package de.seltatec.android.core.utils.io;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Moves src to dst, by rename where possible, else by copy and delete. Fails if dst exists.
     */
    public static void moveFile(File src, File dst) throws IOException {
        org.apache.commons.io.FileUtils.moveFile(src, dst);
    }
}
