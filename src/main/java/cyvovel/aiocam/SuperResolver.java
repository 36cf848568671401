/*
 * Enhances a JPEG or PNG photo on disk at 1x or 2x. It decodes and orients the image, runs an ONNX
 * model over overlapping grayscale tiles, and writes the result as a new file beside the input.
 * The model sees only luminance. Its 3x output is resampled onto each output pixel and applied as
 * an equal shift of red, green and blue, so colour comes from the decoded image, or from the
 * bitmap-scaled one at 2x, and 1x adds a 3x3 luma pass in row bands. run drives every step on the
 * caller's thread, polls a cancel flag, reports progress from 0 to 100 and maps failures to a
 * ProcessingException with an ErrorCode, while a static field caches the model bytes.
 */
package cyvovel.aiocam;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no instance state apart from the static model cache; each run allocates its own bitmaps,
 * buffers and ONNX session.
 */
final class SuperResolver {
    private static final String MODEL_ASSET = "models/super-resolution-10.onnx";
    /**
     * Side of the square tile fed to the model; processTile builds the tensor shape [1, 1, 224,
     * 224] from it and expects three times this side back.
     */
    private static final int TILE_SIZE = 224;
    /**
     * Context border on each side of a tile: 16 + 192 + 16 = 224, so only the central 192 by 192
     * core of each model run is written to the output.
     */
    private static final int TILE_OVERLAP = 16;
    private static final int TILE_CORE_SIZE = TILE_SIZE - TILE_OVERLAP * 2;
    private static final int SHARPEN_BAND_ROWS = 128;
    private static final long MAX_OUTPUT_PIXELS = 48_000_000L;
    private static final int MAX_OUTPUT_DIMENSION = 12_000;
    /**
     * Headroom added to the estimated bitmap bytes in checkResourceLimits: 20 MiB is 20,971,520
     * bytes.
     */
    private static final long MIN_WORKING_HEAP_BYTES = 20L * 1024L * 1024L;
    /**
     * Raw model file, read once per process by loadModel; volatile so the unlocked first read in
     * loadModel sees a fully built array.
     */
    private static volatile byte[] modelBytes;

    /**
     * Returns the new file and its size, and writes only to new files. Limits are checked from the
     * header before the full decode, so oversized images fail without a pixel allocation. They are
     * checked again on the decoded, EXIF-rotated bitmap, because a 90-degree rotation swaps width
     * and height. The file is written under a hidden .tmp name and renamed only after its bytes
     * are synced.
     */
    EnhancedResult run(Context context, File input, int scale,
                            AtomicBoolean cancelled, ProgressListener listener)
            throws ProcessingException {
        // Wrong extension, a directory or missing path, or any scale other than 1 or 2 gives
        // INVALID_IMAGE before any decoding.
        if (!isSupportedImage(input) || !input.isFile() || (scale != 1 && scale != 2)) {
            throw new ProcessingException(ErrorCode.INVALID_IMAGE);
        }
        Bitmap source = null;
        Bitmap output = null;
        File destination = null;
        File temporary = null;
        try {
            Dimensions dimensions = readDimensions(input);
            int outputWidth = multiplyChecked(dimensions.width, scale);
            int outputHeight = multiplyChecked(dimensions.height, scale);
            checkResourceLimits(dimensions.width, dimensions.height, outputWidth, outputHeight);
            checkCancelled(cancelled);
            source = loadBitmap(input);
            if (source == null) {
                throw new ProcessingException(ErrorCode.INVALID_IMAGE);
            }
            // Recomputed from the decoded bitmap: a 4000 by 3000 header with ROTATE_90 yields a
            // 3000 by 4000 bitmap, which becomes 6000 by 8000 at 2x.
            outputWidth = multiplyChecked(source.getWidth(), scale);
            outputHeight = multiplyChecked(source.getHeight(), scale);
            checkResourceLimits(source.getWidth(), source.getHeight(), outputWidth, outputHeight);
            // At 1x a mutable ARGB_8888 copy keeps source unchanged as the model's input; at 2x
            // the filtered scale gives the colour base whose luma the tiles then replace.
            output = scale == 1 ? source.copy(Bitmap.Config.ARGB_8888, true)
                    : Bitmap.createScaledBitmap(source, outputWidth, outputHeight, true);
            if (output == null) {
                throw new ProcessingException(ErrorCode.RESOURCE_LIMIT);
            }
            upscaleBitmap(context, source, output, scale, cancelled, listener);
            if (scale == 1) sharpenBitmap(output, cancelled, listener);
            checkCancelled(cancelled);
            File parent = input.getParentFile();
            if (parent == null || !parent.isDirectory()) {
                throw new ProcessingException(ErrorCode.STORAGE_SHORTAGE);
            }
            // Checked against the final output size before a name is chosen or any byte is
            // written.
            checkStorage(parent, output.getWidth(), output.getHeight(), isPng(input));
            destination = uniqueOutputFile(input, scale);
            // Hidden name in the same directory as the destination, so the rename below stays
            // within one directory.
            temporary = new File(parent, "." + destination.getName() + ".tmp");
            saveBitmap(output, temporary, isPng(input));
            checkCancelled(cancelled);
            if (!temporary.renameTo(destination)) {
                throw new ProcessingException(ErrorCode.STORAGE_SHORTAGE);
            }
            // Runs after the rename; copyExif swallows its own IOException, so EXIF trouble there
            // does not fail the run.
            copyExif(input, destination);
            listener.onProgress(100);
            return new EnhancedResult(destination, output.getWidth(), output.getHeight());
        } catch (ProcessingException e) {
            deleteQuietly(temporary);
            if (e.getCode() != ErrorCode.CANCELLED) deleteQuietly(destination);
            throw e;
        } catch (ArithmeticException | OutOfMemoryError e) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw new ProcessingException(ErrorCode.RESOURCE_LIMIT, e);
        } catch (IOException | OrtException | RuntimeException e) {
            deleteQuietly(temporary);
            deleteQuietly(destination);
            throw new ProcessingException(ErrorCode.PROCESSING_FAILED, e);
        } finally {
            // The identity test stops one bitmap held by both references from being recycled
            // twice; both are released even on success, since the result lives on only as the
            // saved file.
            if (output != null && output != source && !output.isRecycled()) output.recycle();
            if (source != null && !source.isRecycled()) source.recycle();
        }
    }

    /**
     * Tests the name only; the contents are checked later when readDimensions decodes the header.
     */
    static boolean isSupportedImage(File input) {
        if (input == null) return false;
        String name = input.getName().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Example: holiday.shot.JPEG at scale 2 gives holiday.shot_upscaled_2x_ plus the stamp plus
     * .jpg, cutting at the last dot; any non-PNG name ends in .jpg, and a name whose only dot is
     * its first character keeps the whole name as stem. The stamp uses the default time zone, to
     * the millisecond.
     */
    static String buildOutputName(File input, int scale, long timestamp) {
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = input.getName().toLowerCase(Locale.US).endsWith(".png") ? ".png" : ".jpg";
        String suffix = "_" + (scale == 2 ? "upscaled_2x" : "enhanced_1x");
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timestamp));
        return stem + suffix + "_" + stamp + extension;
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels; an undecodable
     * file leaves them non-positive, which maps to INVALID_IMAGE.
     */
    private Dimensions readDimensions(File input) throws ProcessingException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new ProcessingException(ErrorCode.INVALID_IMAGE);
        }
        return new Dimensions(options.outWidth, options.outHeight);
    }

    /**
     * Returns null when the file cannot be decoded, which run turns into INVALID_IMAGE. The EXIF
     * orientation is baked into the pixels here, which is why copyExif later writes
     * ORIENTATION_NORMAL; PNG files skip the EXIF read and are never transformed.
     */
    private Bitmap loadBitmap(File input) throws ProcessingException, IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(input.getAbsolutePath(), options);
        if (bitmap == null) return null;
        int orientation = isPng(input)
                ? ExifInterface.ORIENTATION_NORMAL
                : new ExifInterface(input.getAbsolutePath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = orientationMatrix(orientation);
        if (matrix == null) return bitmap;
        try {
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same object; only a distinct original is recycled.
            if (oriented != bitmap) bitmap.recycle();
            return oriented;
        } catch (RuntimeException e) {
            bitmap.recycle();
            throw new ProcessingException(ErrorCode.INVALID_IMAGE, e);
        }
    }

    /**
     * Null means no transform: normal, undefined or any other value falls to the default.
     * Transpose and transverse rotate first, then mirror horizontally.
     */
    private Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            default:
                return null;
        }
        return matrix;
    }

    /**
     * Opens one ONNX session per call from the cached model bytes and closes it with
     * try-with-resources; the environment from getEnvironment is not closed here. Tiles step by
     * the 192-pixel core, so a 500 by 400 source gives 3 by 3 = 9 tiles, the last column 116 wide
     * and the last row 16 high.
     */
    private void upscaleBitmap(Context context, Bitmap source, Bitmap output, int scale,
                               AtomicBoolean cancelled, ProgressListener listener)
            throws OrtException, ProcessingException, IOException {
        byte[] model = loadModel(context);
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions();
             OrtSession session = environment.createSession(model, options)) {
            // The tensor is bound to whichever input name the session lists first.
            String inputName = session.getInputNames().iterator().next();
            int tileCount = ((source.getWidth() + TILE_CORE_SIZE - 1) / TILE_CORE_SIZE)
                    * ((source.getHeight() + TILE_CORE_SIZE - 1) / TILE_CORE_SIZE);
            int completed = 0;
            // At 1x the tile pass stops at 84 so sharpenBitmap can report 84 to 99; at 2x it runs
            // to 99, and run sends 100 after saving. Example: 9 tiles at 2x report 4 * 99 / 9 = 44
            // after the fourth tile.
            int progressCap = scale == 1 ? 84 : 99;
            for (int y = 0; y < source.getHeight(); y += TILE_CORE_SIZE) {
                int height = Math.min(TILE_CORE_SIZE, source.getHeight() - y);
                for (int x = 0; x < source.getWidth(); x += TILE_CORE_SIZE) {
                    checkCancelled(cancelled);
                    int width = Math.min(TILE_CORE_SIZE, source.getWidth() - x);
                    processTile(session, environment, inputName, source, output,
                            x, y, width, height, scale);
                    completed++;
                    listener.onProgress(Math.min(progressCap,
                            completed * progressCap / tileCount));
                }
            }
        }
    }

    /**
     * Feeds one 224 by 224 luma tile whose origin is the core corner (x, y) shifted up and left by
     * the overlap, then writes the model result only over the core's area of output.
     */
    private void processTile(OrtSession session, OrtEnvironment environment, String inputName,
                             Bitmap source, Bitmap output, int x, int y,
                             int coreWidth, int coreHeight, int scale)
            throws OrtException, ProcessingException {
        int sourceX = x - TILE_OVERLAP;
        int sourceY = y - TILE_OVERLAP;
        int[] pixels = cropTile(source, sourceX, sourceY);
        // Direct buffer in native byte order, holding one float per pixel.
        FloatBuffer input = ByteBuffer.allocateDirect(pixels.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int color : pixels) {
            // Luma weights scaled to 0..1; applyLumaTile multiplies the model value by 255 and
            // compares it with the same weighted sum.
            float luminance = ((color >> 16) & 0xFF) * 0.299f
                    + ((color >> 8) & 0xFF) * 0.587f
                    + (color & 0xFF) * 0.114f;
            input.put(luminance / 255f);
        }
        // Resets the position after the puts so the tensor is built from the first value.
        input.rewind();
        try (OnnxTensor tensor = OnnxTensor.createTensor(environment, input,
                new long[]{1, 1, TILE_SIZE, TILE_SIZE});
             OrtSession.Result result = session.run(
                     Collections.singletonMap(inputName, tensor))) {
            OnnxValue first = result.get(0);
            if (!(first instanceof OnnxTensor)) {
                throw new ProcessingException(ErrorCode.PROCESSING_FAILED);
            }
            FloatBuffer buffer = ((OnnxTensor) first).getFloatBuffer();
            // The model output is read as a 3x grid, 672 by 672 floats; a shorter buffer is
            // treated as a failed run instead of being read past its end.
            int tileOutputSize = TILE_SIZE * 3;
            if (buffer == null || buffer.remaining() < tileOutputSize * tileOutputSize) {
                throw new ProcessingException(ErrorCode.PROCESSING_FAILED);
            }
            applyLumaTile(buffer, tileOutputSize, tileOutputSize, sourceX, sourceY,
                    output, x, y, coreWidth, coreHeight, scale);
        }
    }

    /**
     * Pads by edge replication: coordinates outside the image are clamped to the nearest edge
     * pixel. Only the in-image rectangle is copied with one getPixels call, then indexed through
     * the clamp. Example: at x = 0 the tile starts at sourceX = -16, so its first 16 columns all
     * repeat image column 0.
     */
    private int[] cropTile(Bitmap source, int sourceX, int sourceY) {
        int startX = Math.max(0, sourceX);
        int startY = Math.max(0, sourceY);
        int endX = Math.min(source.getWidth(), sourceX + TILE_SIZE);
        int endY = Math.min(source.getHeight(), sourceY + TILE_SIZE);
        int rawWidth = Math.max(1, endX - startX);
        int rawHeight = Math.max(1, endY - startY);
        int[] raw = new int[rawWidth * rawHeight];
        source.getPixels(raw, 0, rawWidth, startX, startY, rawWidth, rawHeight);
        int[] tile = new int[TILE_SIZE * TILE_SIZE];
        for (int row = 0; row < TILE_SIZE; row++) {
            int sampleY = clamp(sourceY + row, 0, source.getHeight() - 1) - startY;
            for (int column = 0; column < TILE_SIZE; column++) {
                int sampleX = clamp(sourceX + column, 0, source.getWidth() - 1) - startX;
                tile[row * TILE_SIZE + column] = raw[sampleY * rawWidth + sampleX];
            }
        }
        return tile;
    }

    /**
     * Reads and writes only this tile's core area, scaled, so neighbouring tiles never overwrite
     * each other and the overlap serves only as model context. Each pixel gets the model's luma
     * while keeping its channel offsets.
     */
    private void applyLumaTile(FloatBuffer result, int resultWidth, int resultHeight,
                               int sourceX, int sourceY, Bitmap output,
                               int destX, int destY, int width, int height, int scale) {
        int[] pixels = new int[width * height * scale * scale];
        int outputWidth = width * scale;
        int outputHeight = height * scale;
        int outputStartX = destX * scale;
        int outputStartY = destY * scale;
        output.getPixels(pixels, 0, outputWidth, outputStartX, outputStartY,
                outputWidth, outputHeight);
        for (int row = 0; row < outputHeight; row++) {
            // Map the output pixel centre into the model's 3x grid for this tile.
            float sourceYValue = destY + ((row + 0.5f) / scale)
                    - 0.5f - sourceY + 0.5f;
            float modelY = sourceYValue * 3f - 0.5f;
            for (int column = 0; column < outputWidth; column++) {
                // Example at scale 2 for the first tile: destX = 0 and sourceX = -16, so column 0
                // covers source 0 to 0.5 with centre 0.25. That gives tile-local edge position
                // 16.25 and model position 16.25 * 3 - 0.5 = 48.25.
                float sourceXValue = destX + ((column + 0.5f) / scale)
                        - 0.5f - sourceX + 0.5f;
                float modelX = sourceXValue * 3f - 0.5f;
                float targetY = bilinearSample(result, resultWidth, resultHeight, modelX, modelY) * 255f;
                int index = row * outputWidth + column;
                int source = pixels[index];
                float red = (source >> 16) & 0xFF;
                float green = (source >> 8) & 0xFF;
                float blue = source & 0xFF;
                float sourceLuma = red * 0.299f + green * 0.587f + blue * 0.114f;
                // The three weights sum to 1, so adding one delta to red, green and blue moves
                // this pixel's luma by exactly delta before clamping; luma 100 with model 120 adds
                // 20 to each channel.
                float delta = targetY - sourceLuma;
                // Unsigned shift keeps alpha in 0..255 whatever the sign bit.
                int alpha = (source >>> 24) & 0xFF;
                pixels[index] = (alpha << 24)
                        | (clampToByte(red + delta) << 16)
                        | (clampToByte(green + delta) << 8)
                        | clampToByte(blue + delta);
            }
        }
        output.setPixels(pixels, 0, outputWidth, outputStartX, outputStartY,
                outputWidth, outputHeight);
    }

    /**
     * Runs a 3x3 luma pass in bands of 128 rows, reading each band with one extra row above and
     * below for the kernel. Where a neighbour is missing at an image edge, the pixel's own row or
     * column is reused.
     */
    private void sharpenBitmap(Bitmap bitmap, AtomicBoolean cancelled,
                               ProgressListener listener) throws ProcessingException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] originalRowAbove = null;
        for (int y = 0; y < height; y += SHARPEN_BAND_ROWS) {
            checkCancelled(cancelled);
            int rows = Math.min(SHARPEN_BAND_ROWS, height - y);
            int sourceTop = Math.max(0, y - 1);
            int sourceBottom = Math.min(height, y + rows + 1);
            int[] source = new int[width * (sourceBottom - sourceTop)];
            bitmap.getPixels(source, 0, width, 0, sourceTop, width, source.length / width);
            // The row above this band was already sharpened; restore its original pixels.
            if (y > 0 && originalRowAbove != null) {
                System.arraycopy(originalRowAbove, 0, source, 0, width);
            }
            // Saves this band's last original row before result is written back, so the next band
            // can restore it.
            originalRowAbove = new int[width];
            // Example: the second band has y = 128, rows = 128 and sourceTop = 127, so index 128
            // is image row 255.
            System.arraycopy(source, (y + rows - 1 - sourceTop) * width, originalRowAbove, 0, width);
            int[] result = new int[width * rows];
            for (int row = 0; row < rows; row++) {
                int sourceY = y + row - sourceTop;
                int upper = Math.max(0, sourceY - 1);
                // Clamped to the last loaded row, which is the image's bottom row only in the
                // final band.
                int lower = Math.min(sourceBottom - sourceTop - 1, sourceY + 1);
                for (int x = 0; x < width; x++) {
                    int left = Math.max(0, x - 1);
                    int right = Math.min(width - 1, x + 1);
                    int centerIndex = sourceY * width + x;
                    int center = source[centerIndex];
                    int centerLuma = luma(center);
                    // Weights 1-2-1, 2-4-2 and 1-2-1 sum to 16, hence blur / 16 below.
                    int blur = luma(source[upper * width + left])
                            + luma(source[upper * width + x]) * 2
                            + luma(source[upper * width + right])
                            + luma(source[sourceY * width + left]) * 2
                            + centerLuma * 4
                            + luma(source[sourceY * width + right]) * 2
                            + luma(source[lower * width + left])
                            + luma(source[lower * width + x]) * 2
                            + luma(source[lower * width + right]);
                    int targetLuma = adjustLuma(centerLuma, blur / 16);
                    int delta = targetLuma - centerLuma;
                    int alpha = (center >>> 24) & 0xFF;
                    result[row * width + x] = (alpha << 24)
                            | (clampToByte(((center >> 16) & 0xFF) + delta) << 16)
                            | (clampToByte(((center >> 8) & 0xFF) + delta) << 8)
                            | clampToByte((center & 0xFF) + delta);
                }
            }
            bitmap.setPixels(result, 0, width, 0, y, width, rows);
            // Maps band completion into 84..99: a 1000-row image reports 84 + 128 * 15 / 1000 = 85
            // after its first band.
            listener.onProgress(84 + Math.min(15,
                    (y + rows) * 15 / height));
        }
    }

    /**
     * Rounded integer form of the luma weights used for tiles.
     */
    private int luma(int color) {
        return Math.round(((color >> 16) & 0xFF) * 0.299f
                + ((color >> 8) & 0xFF) * 0.587f
                + (color & 0xFF) * 0.114f);
    }

    /**
     * Returns original when target differs from it by less than 1.5. Otherwise it moves original
     * by 1.45 times the difference, capped at 36 either way and kept in 0..255. Example: original
     * 100 and target 110 give 14.5, so 115 after rounding; target 130 gives 43.5, capped to 136.
     */
    static int adjustLuma(int original, int target) {
        float delta = target - original;
        if (Math.abs(delta) < 1.5f) return original;
        delta = Math.max(-36f, Math.min(36f, delta * 1.45f));
        return Math.max(0, Math.min(255, Math.round(original + delta)));
    }

    /**
     * Coordinates are clamped into the grid first, so positions past an edge return the edge
     * value. Example: x = 48.25 blends columns 48 and 49 with weight 0.25 on column 49.
     */
    private float bilinearSample(FloatBuffer buffer, int width, int height, float x, float y) {
        x = Math.max(0f, Math.min(width - 1f, x));
        y = Math.max(0f, Math.min(height - 1f, y));
        int left = (int) x;
        int top = (int) y;
        int right = Math.min(width - 1, left + 1);
        int bottom = Math.min(height - 1, top + 1);
        float xWeight = x - left;
        float yWeight = y - top;
        float upper = lerp(buffer.get(top * width + left), buffer.get(top * width + right), xWeight);
        float lower = lerp(buffer.get(bottom * width + left), buffer.get(bottom * width + right), xWeight);
        return lerp(upper, lower, yWeight);
    }

    private float lerp(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }

    /**
     * Double-checked locking: the lock is taken only until the first load succeeds, and then the
     * cached array is returned without it. A failed read leaves modelBytes null, so a later call
     * tries again.
     */
    private byte[] loadModel(Context context) throws IOException {
        byte[] cached = modelBytes;
        if (cached != null) return cached;
        synchronized (SuperResolver.class) {
            if (modelBytes == null) {
                try (InputStream input = context.getAssets().open(MODEL_ASSET);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    modelBytes = output.toByteArray();
                }
            }
            return modelBytes;
        }
    }

    /**
     * flush then sync pushes the bytes to storage before run renames the file. A false compress
     * result becomes STORAGE_SHORTAGE; quality 95 applies to JPEG.
     */
    private void saveBitmap(Bitmap bitmap, File output, boolean png)
            throws ProcessingException, IOException {
        Bitmap.CompressFormat format = png ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!bitmap.compress(format, png ? 100 : 95, stream)) {
                throw new ProcessingException(ErrorCode.STORAGE_SHORTAGE);
            }
            stream.flush();
            stream.getFD().sync();
        }
    }

    /**
     * JPEG only. Copies a fixed set of capture tags and sets orientation to normal, because
     * loadBitmap already rotated the pixels and the source's value would rotate them again in
     * viewers.
     */
    private void copyExif(File input, File output) {
        if (isPng(input) || isPng(output)) return;
        try {
            ExifInterface source = new ExifInterface(input.getAbsolutePath());
            ExifInterface target = new ExifInterface(output.getAbsolutePath());
            copyExifAttribute(source, target, ExifInterface.TAG_DATETIME);
            copyExifAttribute(source, target, ExifInterface.TAG_MAKE);
            copyExifAttribute(source, target, ExifInterface.TAG_MODEL);
            copyExifAttribute(source, target, ExifInterface.TAG_F_NUMBER);
            copyExifAttribute(source, target, ExifInterface.TAG_EXPOSURE_TIME);
            copyExifAttribute(source, target, ExifInterface.TAG_ISO_SPEED_RATINGS);
            copyExifAttribute(source, target, ExifInterface.TAG_FOCAL_LENGTH);
            target.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(
                    ExifInterface.ORIENTATION_NORMAL));
            target.saveAttributes();
        } catch (IOException ignored) {
            // EXIF is optional. The enhanced pixels are already safely stored.
        }
    }

    private void copyExifAttribute(ExifInterface input, ExifInterface output, String tag) {
        String value = input.getAttribute(tag);
        if (value != null) output.setAttribute(tag, value);
    }

    /**
     * The estimate is for the output size and format; StorageBudgets decides how it is computed
     * and how much space is free.
     */
    private void checkStorage(File directory, int width, int height, boolean png)
            throws ProcessingException {
        long required = StorageBudgets.estimateBitmapBytes(width, height, 1, png);
        if (StorageBudgets.availableSpace(directory) < required) {
            throw new ProcessingException(ErrorCode.STORAGE_SHORTAGE);
        }
    }

    /**
     * Adds 1 ms to the stamp until the name is unused, so runs in the same millisecond still get
     * different names; this check and the later rename are separate steps.
     */
    private File uniqueOutputFile(File input, int scale) {
        File parent = input.getParentFile();
        long timestamp = System.currentTimeMillis();
        while (true) {
            File candidate = new File(parent, buildOutputName(input, scale, timestamp));
            if (!candidate.exists()) return candidate;
            timestamp++;
        }
    }

    private boolean isPng(File input) {
        return input.getName().toLowerCase(Locale.US).endsWith(".png");
    }

    /**
     * Multiplies in long so overflow is caught; a zero or negative result also fails, as
     * RESOURCE_LIMIT.
     */
    private int multiplyChecked(int first, int second) throws ProcessingException {
        long result = (long) first * second;
        if (result <= 0L || result > Integer.MAX_VALUE) {
            throw new ProcessingException(ErrorCode.RESOURCE_LIMIT);
        }
        return (int) result;
    }

    private int clampToByte(float value) {
        return clamp(Math.round(value), 0, 255);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rejects outputs over 48 million pixels or 12,000 on a side. It then needs 4 bytes per source
     * and output pixel plus 20 MiB to fit in 78% of the heap not in use. Example: 3000 by 2000 at
     * 2x needs 24,000,000 + 96,000,000 + 20,971,520 = 140,971,520 bytes, so about 180.7 million
     * unused bytes.
     */
    private void checkResourceLimits(int sourceWidth, int sourceHeight,
                                     int outputWidth, int outputHeight)
            throws ProcessingException {
        long sourcePixels = (long) sourceWidth * sourceHeight;
        long outputPixels = (long) outputWidth * outputHeight;
        if (sourcePixels <= 0L || outputPixels <= 0L
                || outputPixels > MAX_OUTPUT_PIXELS
                || outputWidth > MAX_OUTPUT_DIMENSION
                || outputHeight > MAX_OUTPUT_DIMENSION) {
            throw new ProcessingException(ErrorCode.RESOURCE_LIMIT);
        }
        Runtime runtime = Runtime.getRuntime();
        long usedBytes = runtime.totalMemory() - runtime.freeMemory();
        // 4 bytes per pixel matches ARGB_8888, the config of both bitmaps.
        long workingSet = sourcePixels * 4L + outputPixels * 4L;
        long available = Math.max(0L, runtime.maxMemory() - usedBytes);
        if (workingSet + MIN_WORKING_HEAP_BYTES > (long) (available * 0.78d)) {
            throw new ProcessingException(ErrorCode.RESOURCE_LIMIT);
        }
    }

    /**
     * Also honours thread interruption; the interrupt flag is read, not cleared.
     */
    private void checkCancelled(AtomicBoolean cancelled) throws ProcessingException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new ProcessingException(ErrorCode.CANCELLED);
        }
    }

    /**
     * The result of delete is ignored.
     */
    private void deleteQuietly(File file) {
        if (file != null && file.exists()) file.delete();
    }

    /**
     * How run classifies failures: CANCELLED from checkCancelled and RESOURCE_LIMIT for size,
     * memory or arithmetic limits. PROCESSING_FAILED covers model, I/O and runtime errors,
     * STORAGE_SHORTAGE a missing directory, space, compress or rename failure, and INVALID_IMAGE
     * unusable input.
     */
    enum ErrorCode {
        CANCELLED,
        INVALID_IMAGE,
        RESOURCE_LIMIT,
        STORAGE_SHORTAGE,
        PROCESSING_FAILED
    }

    /**
     * Called on the thread executing run, with values from 0 to 100 that never decrease within one
     * run.
     */
    interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Saved output file and its pixel size.
     */
    static final class EnhancedResult {
        private final File file;
        private final int width;
        private final int height;

        EnhancedResult(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }

        File getFile() { return file; }
    }

    /**
     * Cause is null when a check found the failure rather than a caught exception.
     */
    static final class ProcessingException extends Exception {
        private final ErrorCode code;

        ProcessingException(ErrorCode code) {
            this(code, null);
        }

        ProcessingException(ErrorCode code, Throwable cause) {
            super(cause);
            this.code = code;
        }

        ErrorCode getCode() { return code; }
    }

    /**
     * Header size from readDimensions, before EXIF orientation is applied.
     */
    private static final class Dimensions {
        private final int width;
        private final int height;

        private Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
