/*
 * Wraps one FileOutputStream: open creates or truncates the file, write appends whole arrays, and
 * close releases it.
 */
package app.media.record.mp4;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a record file downloaded from the camera's SD card.
 */
public class RecordFileWriter {
    private FileOutputStream out;

    public void open(String path) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] data) {
        try {
            if (out != null) {
                out.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (out != null) {
                out.close();
                // Cleared so that a second close does nothing.
                out = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
