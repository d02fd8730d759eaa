/*
 * Renders a string as a PDF417 barcode in a BitMatrix through the ZXing Writer interface. encode
 * checks the format and starts from a 30-module margin and error correction level 2. Hints can
 * override those and configure the PDF417 encoder before encodeMatrix runs it. encodeMatrix turns
 * the symbol to the requested orientation and picks one integer scale that fits both sides.
 * toBitMatrix then copies the bytes into a BitMatrix with the margin around them.
 */
package app.barcode;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

public final class Pdf417Writer implements Writer {

    /**
     * Output is the input size plus the margin on every side, and rows are written bottom-up: with
     * 3 input rows and margin 2 the height is 7, input row 0 lands at y 4 and row 2 at y 2. Only
     * bytes equal to 1 become set bits.
     */
    private static BitMatrix toBitMatrix(byte[][] input, int margin) {
        BitMatrix output = new BitMatrix(input[0].length + (2 * margin), input.length + (2 * margin));
        output.clear();
        for (int inputY = 0, outputY = output.getHeight() - margin - 1; inputY < input.length; inputY++, outputY--) {
            byte[] inputRow = input[inputY];
            for (int x = 0; x < input[0].length; x++) {
                if (inputRow[x] == 1) {
                    output.set(x + margin, outputY);
                }
            }
        }
        return output;
    }

    private static BitMatrix encodeMatrix(PDF417 encoder, String contents, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {
        encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
        // The base rendering is one unit per module wide and four high, so rows come out four
        // times taller than modules are wide.
        byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotate = false;
        // Rotates when the requested box is portrait (height greater than width) and the symbol is
        // landscape, or the other way round.
        if ((height > width) != (matrix[0].length < matrix.length)) {
            matrix = rotate90(matrix);
            rotate = true;
        }
        // Both scales use integer division and the smaller one wins: width 400 and height 100 for
        // a 100-by-20 matrix give 4 and 5, so the scale is 4. A box smaller than the matrix gives
        // 0 and falls through to the unscaled matrix.
        int scaleX = width / matrix[0].length;
        int scaleY = height / matrix.length;
        if (scaleX >= scaleY) {
            scaleX = scaleY;
        }
        if (scaleX > 1) {
            // Re-renders from the encoder at the chosen scale, keeping the 1:4 ratio, so the
            // earlier rotation has to be applied again to the new matrix.
            matrix = encoder.getBarcodeMatrix().getScaledMatrix(scaleX, scaleX << 2);
            if (rotate) {
                matrix = rotate90(matrix);
            }
            return toBitMatrix(matrix, margin);
        }
        return toBitMatrix(matrix, margin);
    }
    /**
     * Turns the array a quarter turn: input row i becomes output column rows-1-i, so a 2-by-3
     * array becomes 3-by-2.
     */
    private static byte[][] rotate90(byte[][] bitarray) {
        byte temp[][] = new byte[bitarray[0].length][bitarray.length];
        for (int ii = 0; ii < bitarray.length; ii++) {
            int inverseii = bitarray.length - ii - 1;
            for (int jj = 0; jj < bitarray[0].length; jj++) {
                temp[jj][inverseii] = bitarray[ii][jj];
            }
        }
        return temp;
    }
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType,?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();

        int margin = 30;
        int errorCorrectionLevel = 2;

        if (hints != null) {

            // Hint values are read through toString, so both strings and typed values work. A
            // Compaction name must match an enum constant, a non-numeric margin or level throws
            // NumberFormatException, and an unknown charset name throws.
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(
                        EncodeHintType.PDF417_COMPACTION).toString()));
            }

            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(
                        EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions
                        .getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }

            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }

            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(
                        EncodeHintType.ERROR_CORRECTION).toString());
            }

            if (hints.containsKey(
                    EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(
                        EncodeHintType.CHARACTER_SET).toString()));
            }
        }

        return encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, margin);
    }
}
