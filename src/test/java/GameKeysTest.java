/*
 * Checks the low-level helpers: how Game turns canvas key events into per-frame pressed and held
 * flags and drops input while locked, how DataReader reads a byte table and then a short table
 * from one stream, and its removeAt and angle helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameKeysTest {

    @Test
    public void aKeyCountsOncePerPressAndWhileHeld() throws Exception {
        Phone.start();
        // The key is pressed on the canvas rather than through Phone.key, so it stays down across
        // the frames below; the -6 soft key shows up as bit 4096.
        Phone.canvas.keyPressed(-6);
        Phone.frames(1);
        assertTrue(Game.keyPressed(4096));
        assertTrue(Game.keyHeld(4096));
        // Pressed is true only on the frame after the press, while held stays true until a frame
        // sees the release.
        Phone.frames(1);
        assertFalse(Game.keyPressed(4096));
        assertTrue(Game.keyHeld(4096));
        Phone.canvas.keyReleased(-6);
        Phone.frames(1);
        assertFalse(Game.keyHeld(4096));
        // A fire press made while input is locked is not reported as pressed once the lock lifts.
        Game.lockInput(true);
        Phone.canvas.keyPressed(-5);
        Phone.frames(1);
        Game.lockInput(false);
        assertFalse(Game.keyPressed(16));
    }

    @Test
    public void tablesReadBackRowByRow() throws Exception {
        // One stream feeds both reads, so readShortTable starts where readTable stopped; the
        // asserts fix the rows each read must return.
        byte[] data = {0, 2, 0, 2, 1, 2, 0, 1, 5, 0, 1, 0, 1, 0, 7};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte[][] bytes = DataReader.readTable(in);
        assertArrayEquals(new byte[] {1, 2}, bytes[0]);
        assertArrayEquals(new byte[] {5}, bytes[1]);
        short[][] shorts = DataReader.readShortTable(in);
        assertEquals(1, shorts.length);
        assertArrayEquals(new short[] {7}, shorts[0]);
    }

    @Test
    public void removeAtAndAngle() {
        // removeAt returns an array one element shorter with the given index dropped, and this
        // works for the last index too.
        assertArrayEquals(new int[] {4, 6}, DataReader.removeAt(new int[] {4, 5, 6}, 1));
        assertArrayEquals(new int[] {4, 5}, DataReader.removeAt(new int[] {4, 5, 6}, 2));
        // Degrees are measured from the positive x axis toward positive y: (0, 10) gives 90 and
        // (0, -10) gives 270.
        assertEquals(0, DataReader.angle(10, 0));
        assertEquals(90, DataReader.angle(0, 10));
        assertEquals(180, DataReader.angle(-10, 0));
        assertEquals(270, DataReader.angle(0, -10));
        assertEquals(45, DataReader.angle(7, 7));
    }
}
