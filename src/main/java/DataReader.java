import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Resource and table readers, and random numbers. A table is a short row count, then per row a
 * short length and that many values (bytes for readTable, shorts for readShortTable).
 */
public final class DataReader {

    private static final Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Random int in [min, max], max included.
     */
    public static int randomInt(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative: randomInt(2, 4) takes it mod 3
        // and adds 2, giving 2, 3 or 4.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    public static byte[][] readTable(DataInputStream in) throws IOException {
        // A negative row count or length throws NegativeArraySizeException, and readFully throws
        // EOFException if the stream ends early.
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new byte[in.readShort()];
            in.readFully(table[i]);
        }
        return table;
    }

    public static short[][] readShortTable(DataInputStream in) throws IOException {
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static int[] removeAt(int[] array, int index) {
        // index must lie in 0..length-1; the later elements move down one, so {5, 6, 7} at 1 gives
        // {5, 7}.
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }

    /**
     * Angle of (dx, dy) in whole degrees 0..359, 0 pointing right and 90 down: the degree whose
     * direction lies closest to the vector.
     */
    public static int angle(int dx, int dy) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        // Only a strictly larger dot product wins, so ties keep the smaller angle; (0, 0) gives 0
        // and (0, 5) gives 90.
        for (int a = 0; a < 360; ++a) {
            double r = Math.toRadians(a);
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }
}
