package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import s1.m_2;

import v1.b_2;

/**
 * Asks each header parser in list order and returns the first definite answer: an orientation
 * other than -1, or a type other than UNKNOWN.
 */
public final class a_2 {
    public static int a(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        // All parsers read the same stream in turn, so it must support mark/reset. Otherwise it is
        // wrapped in a buffered stream that does.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Each parser may read up to 5242880 bytes (5 * 1024 * 1024) before reset(). Reading past
        // that limit can make reset fail.
        is.mark(5242880);
        final InputStream markedStream = is;
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(markedStream, byteArrayPool);
                } finally {
                    // Rewinds even when the parser throws, so the next parser starts again from
                    // the first byte.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * An empty list, or every parser answering -1, gives -1. A parser's exception stops the loop
     * and propagates.
     */
    private static int c(@NonNull List<ImageHeaderParser> parsers, f_2 parserOp) throws IOException {
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = parserOp.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    @NonNull
    public static ImageHeaderParser.ImageType d(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull final b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        is.mark(5242880);
        final InputStream markedStream = is;
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType e(@NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageType.UNKNOWN;
        }
        // No rewind happens between parsers here, unlike the stream versions.
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.a(byteBuffer);
            }
        });
    }

    @NonNull
    private static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> parsers, g_2 parserOp) throws IOException {
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageType type = parserOp.a(parsers.get(i));
            if (type != ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageType.UNKNOWN;
    }

    @RequiresApi(21)
    public static int b(@NonNull List<ImageHeaderParser> parsers, @NonNull final m_2 parcelFileDescriptorHandle, @NonNull final b_2 byteArrayPool) throws IOException {
        // Each parser gets a fresh stream opened on the file descriptor, so no mark/reset is
        // needed. The stream is closed on success and on failure, and close errors are ignored.
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                int orientation;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorHandle.a().getFileDescriptor()), byteArrayPool);
                    orientation = parser.b(is, byteArrayPool);
                } catch (Throwable th) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                    parcelFileDescriptorHandle.a();
                    // The parser's exception is rethrown after cleanup, so the remaining parsers
                    // are not tried.
                    throw th;
                }
                try {
                    is.close();
                } catch (IOException e) {
                }
                parcelFileDescriptorHandle.a();
                return orientation;
            }
        });
    }

    @RequiresApi(21)
    @NonNull
    public static ImageHeaderParser.ImageType f(@NonNull List<ImageHeaderParser> parsers, @NonNull final m_2 parcelFileDescriptorHandle, @NonNull final b_2 byteArrayPool) throws IOException {
        return g(parsers, new g_2() {
            @Override
            public ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                ImageType type;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorHandle.a().getFileDescriptor()), byteArrayPool);
                    type = parser.c(is);
                } catch (Throwable th) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                        }
                    }
                    parcelFileDescriptorHandle.a();
                    throw th;
                }
                try {
                    is.close();
                } catch (IOException e) {
                }
                parcelFileDescriptorHandle.a();
                return type;
            }
        });
    }

    private interface f_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    private interface g_2 {
        ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
