package photoeditor.fishlens.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileUtil {

    /**
     * Writes the bitmap to path as PNG, or as JPEG when png is false. Missing folders are made.
     */
    public static void saveBitmap(Bitmap bitmap, String path, boolean png) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first free name prefix + separator + n + extension in directory, n counting from 1, e.g.
     * image_1.png, then image_2.png. The extension includes its dot.
     */
    public static String generateFileName(String prefix, String separator, String extension, String directory) {
        int n = 1;
        while (new File(directory, prefix + separator + n + extension).exists())
            n++;
        return prefix + separator + n + extension;
    }
}
