/*
 * A static pool of LockedFrame buffers shared by all callers: allocate fills a concurrent queue
 * with equal-sized frames, take polls one out and returns null when the queue is empty, and give
 * puts a frame back only if its array matches the current size.
 */
package app.camera.p2p;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The frame pool shared by every session's FrameLocker. allocate builds it once per frame size.
 */
public class BufferAllocator {
    private static final ConcurrentLinkedQueue<LockedFrame> free = new ConcurrentLinkedQueue<>();
    private static int frameSize;

    public static synchronized void allocate(int count, int size) {
        // Asking again for the current size changes nothing, even with a different count.
        if (frameSize == size) {
            return;
        }
        frameSize = size;
        // Frames of the old size that are still held elsewhere are dropped by give when they come
        // back, so the pool only ever holds the new size.
        free.clear();
        for (int i = 0; i < count; i++) {
            free.add(new LockedFrame(size));
        }
    }

    public static LockedFrame take() {
        return free.poll();
    }

    public static void give(LockedFrame f) {
        if (f.data.length == frameSize) {
            free.add(f);
        }
    }
}
