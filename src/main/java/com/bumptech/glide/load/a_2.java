/*
 * Asks a list of image header parsers, in list order, for the orientation or image type of one
 * image, and returns the first answer that is not -1 or UNKNOWN. The image can come from a file
 * descriptor rewinder, an InputStream or a ByteBuffer. Each source method builds a callback (g_2
 * for orientation, h_2 for type), and d or h calls it once per parser. The callback puts the
 * source back after each parser, so the next parser also reads from the start.
 */
package com.bumptech.glide.load;

import A1.b_2;

import G1.A_2;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class a_2 {

    /**
     * For each parser, opens a new FileInputStream on the descriptor returned by the rewinder's
     * a(), wraps it in A_2 with the array pool, and releases the wrapper in finally. An exception
     * from a parser still runs the cleanup, then leaves d and ends the search.
     */
    public static int a(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final b_2 arrayPool) throws IOException {
        return d(list, (ImageHeaderParser parser) -> {
            A_2 bufferedStream = null;
            try {
                bufferedStream = new A_2(new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()), arrayPool);
                return parser.c(bufferedStream, arrayPool);
            } finally {
                if (bufferedStream != null) {
                    bufferedStream.release();
                }
                // The rewinder's a() is called again after every parser, whether the parser
                // returned or threw.
                parcelFileDescriptorRewinder.a();
            }
        });
    }

    public static int b(List<ImageHeaderParser> list, final InputStream inputStream, final b_2 arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // A stream that already supports mark is used as it is; any other stream is wrapped in A_2
        // with the array pool.
        final InputStream reusedStream = !inputStream.markSupported() ? new A_2(inputStream, arrayPool) : inputStream;
        // Mark the start so every parser can reset the stream after reading
        reusedStream.mark(5242880);
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(reusedStream, arrayPool);
                } finally {
                    // Goes back to the mark set above. Under the InputStream contract, this can
                    // throw IOException if a parser read more than the 5242880-byte (5 × 1024 ×
                    // 1024) limit.
                    reusedStream.reset();
                }
            }
        });
    }

    public static int c(List<ImageHeaderParser> list, final ByteBuffer byteBuffer, final b_2 arrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(byteBuffer, arrayPool);
                } finally {
                    // The buffer is passed to T1.a_2.d after each parser, even one that threw.
                    T1.a_2.d(byteBuffer);
                }
            }
        });
    }

    /**
     * Returns the first result other than -1. With parsers returning -1, 6 and 3, it returns 6 and
     * never calls the third parser. An empty list, or one where every parser answers -1, gives -1.
     */
    public static int d(List<ImageHeaderParser> list, g_2 orientationFunction) throws IOException {
        int N = list.size();
        for (int i = 0; i < N; i++) {
            ImageHeaderParser parser = list.get(i);
            int orientation = orientationFunction.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * The same scheme as a, but each parser's d gives an image type, and the pool is not passed to
     * the parser.
     */
    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final b_2 arrayPool) throws IOException {
        return h(list, (ImageHeaderParser parser) -> {
            A_2 bufferedStream = null;
            try {
                bufferedStream = new A_2(new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()), arrayPool);
                return parser.d(bufferedStream);
            } finally {
                if (bufferedStream != null) {
                    bufferedStream.release();
                }
                parcelFileDescriptorRewinder.a();
            }
        });
    }

    /**
     * A null stream gives UNKNOWN, which matches b returning -1.
     */
    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> list, final InputStream inputStream, final b_2 arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        final InputStream reusedStream = !inputStream.markSupported() ? new A_2(inputStream, arrayPool) : inputStream;
        // Mark the start so every parser can reset the stream after reading
        reusedStream.mark(5242880);
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(reusedStream);
                } finally {
                    reusedStream.reset();
                }
            }
        });
    }

    /**
     * Takes no array pool, because the parser's a reads the buffer on its own.
     */
    public static ImageHeaderParser.ImageType g(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.a(byteBuffer);
                } finally {
                    T1.a_2.d(byteBuffer);
                }
            }
        });
    }

    /**
     * The same first-match loop as d, with UNKNOWN as the answer that means keep looking.
     */
    public static ImageHeaderParser.ImageType h(List<ImageHeaderParser> list, h_2 imageTypeFunction) throws IOException {
        int N = list.size();
        for (int i = 0; i < N; i++) {
            ImageHeaderParser parser = list.get(i);
            ImageHeaderParser.ImageType type = imageTypeFunction.a(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
