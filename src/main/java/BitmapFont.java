/*
 * Loads a packed font or sprite resource of glyph bitmaps, palettes and a table of frames built
 * from glyph parts, then draws glyphs, frames and byte-coded text through MIDP Graphics. load
 * fills every table in one pass over the buffer. A glyph becomes an image by decoding its pixels
 * into palette indices and wrapping them in a small in-memory PNG that Image.createImage parses.
 * This happens once per palette through buildImages, or on every draw when nothing is cached. Text
 * routines map each byte to a glyph index, treat frame 0 as one part per character, and use the
 * first frame part's offsets as letter spacing and baseline shift. The PNG writer shares the
 * static writePos, pngLength, pixelBuffer and crcTable, so one encoding must be consumed before
 * the next starts, and load must have built crcTable first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    int glyphCount;
    byte[] widths;
    byte[] heights;
    byte[] frameCounts;
    /**
     * Index of each frame's first 4-byte part record in frameTable; a frame's parts are
     * consecutive records.
     */
    short[] frameStarts;
    /**
     * Four bytes per frame; bytes 2 and 3 are read back as the frame's width and height.
     */
    byte[] frameInfo;
    /**
     * Four bytes per frame part: glyph (or a frame index when flag bit 16 is set), signed x
     * offset, signed y offset and flags.
     */
    byte[] frameTable;
    byte[] charCodes;
    short[] charOffsets;
    byte[] kerningTable;
    /**
     * Expanded 8-bit red, green, blue triples per palette entry; 16 slots, of which load fills the
     * first paletteCount.
     */
    byte[][] paletteRgb;
    byte[][] paletteAlpha;
    int paletteCount;
    /**
     * Palette drawGlyph uses when choosing a cached image or encoding a new one.
     */
    private int currentPalette;
    short pixelFormat;
    byte[] pixelData;
    /**
     * Start of each glyph's bytes in pixelData, stored as short and read back masked to 0..65535.
     */
    short[] pixelOffsets;
    /**
     * Cached images indexed [palette][glyph], filled by buildImages; mirroredImages holds the
     * horizontally mirrored counterparts.
     */
    Image[][] glyphImages;
    Image[][] mirroredImages;
    /**
     * Scratch output of decodePixels shared by all instances; its size caps a glyph at 16384
     * pixels.
     */
    static byte[] pixelBuffer = new byte[16384];
    /**
     * PNG file signature written at the start of every generated image.
     */
    static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Header chunk template; encodeGlyphPng patches the low bytes of width and height into it.
     */
    static final byte[] pngHeader = new byte[]{0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    static final byte[] pngIdat = new byte[]{73, 68, 65, 84, 120, -100, 1};
    static final byte[] pngIend = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Byte length of the PNG last built by encodeGlyphPng; callers pass it to Image.createImage
     * right after encoding.
     */
    static int pngLength = 0;
    /**
     * Write cursor into the PNG being built, advanced by writeInt and encodeGlyphPng.
     */
    static int writePos = 0;
    /**
     * CRC-32 lookup table, built once by initCrcTable on the first load that has glyphs and shared
     * by all fonts.
     */
    static int[] crcTable = null;
    /**
     * Glyph indices for character codes 191 and up, indexed by code minus 191.
     */
    static int[] charMapTable = new int[]{125, 98, 97, 128, 100, 133, 138, 0, 103, 105, 104, 140, 134, 108, 107, 130, 135, 0, 110, 113, 112, 131, 114, 111, 126, 0, 120, 119, 132, 118, 137, 0, 134, 98, 97, 128, 100, 133, 138, 0, 103, 105, 104, 140, 134, 108, 107, 130, 135, 0, 110, 113, 112, 131, 114, 111, 0, 0, 120, 119, 132, 118, 137, 0, 0};
    /**
     * Extra vertical gap between text lines, added to the height of glyph 0.
     */
    private int lineHeight = 0;

    /**
     * Parses a little-endian resource from offset: six skipped header bytes, then sections each
     * led by a 16-bit count (glyph sizes, frame parts, frames, kerning entries, character codes),
     * then, only when there are glyphs, palettes, pixel format and per-glyph pixel blocks. The
     * sections must come in this order because offset moves through them once; a zero count skips
     * a section and leaves its arrays null.
     */
    final void load(byte[] buffer, int offset) {
        offset += 6;
        // Counts are little-endian: bytes 44 and 1 give 44 + (1 << 8) = 300.
        this.glyphCount = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8);
        int i;
        if (this.glyphCount > 0) {
            this.widths = new byte[this.glyphCount];
            this.heights = new byte[this.glyphCount];
            for (i = 0; i < this.glyphCount; ++i) {
                // Each glyph record is a width byte then a height byte, read as unsigned 0..255
                // where used.
                this.widths[i] = buffer[offset++];
                this.heights[i] = buffer[offset++];
            }
        }

        if ((i = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8)) > 0) {
            // Each frame part takes four bytes, so the part count is shifted left by 2.
            this.frameTable = new byte[i << 2];
            System.arraycopy(buffer, offset, this.frameTable, 0, this.frameTable.length);
            offset += this.frameTable.length;
        }

        if ((i = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8)) > 0) {
            int k;
            this.frameCounts = new byte[i];
            this.frameStarts = new short[i];
            int n;
            for (n = 0; n < i; ++n) {
                this.frameCounts[n] = buffer[offset++];
                // Each frame record is four bytes: part count, one skipped byte, then the
                // little-endian index of its first part.
                ++offset;
                this.frameStarts[n] = (short)((buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8));
            }
            int infoLength;
            // frameInfo holds four more bytes per frame, read after all frame records.
            this.frameInfo = new byte[infoLength = i << 2];
            for (k = 0; k < infoLength; ++k) {
                this.frameInfo[k] = buffer[offset++];
            }
        }
        if ((i = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8)) > 0) {
            // Kerning entries are five bytes each and are copied as one block.
            this.kerningTable = new byte[i * 5];
            System.arraycopy(buffer, offset, this.kerningTable, 0, this.kerningTable.length);
            offset += this.kerningTable.length;
        }

        if ((i = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8)) > 0) {
            this.charCodes = new byte[i];
            this.charOffsets = new short[i];
            for (int n = 0; n < i; ++n) {
                this.charCodes[n] = buffer[offset++];
                // Character records follow the frame record layout: code byte, skipped byte,
                // 16-bit offset.
                ++offset;
                this.charOffsets[n] = (short)((buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8));
            }
        }

        if (this.glyphCount > 0) {
            // Two bytes before the palette count are skipped.
            ++offset;
            ++offset;
            this.paletteCount = buffer[offset++] & 255;
            int paletteSize;
            if ((paletteSize = buffer[offset++] & 255) == 0) {
                // A stored size of 0 means 256 entries, the one count a byte cannot hold.
                paletteSize = 256;
            }

            this.paletteRgb = new byte[16][];
            this.paletteAlpha = new byte[16][];

            for (int palette = 0; palette < this.paletteCount; ++palette) {
                this.paletteRgb[palette] = new byte[paletteSize * 3];
                this.paletteAlpha[palette] = new byte[paletteSize];

                for (int entry = 0; entry < paletteSize; ++entry) {
                    int low = buffer[offset++] & 255;
                    int high = buffer[offset++] & 255;
                    // Each entry is two bytes, low then high, carrying four bits each of alpha and
                    // red (high byte) and green and blue (low byte); every nibble is copied into
                    // both halves of its byte so 0..15 spans 0..255. Example: low 92 and high 243
                    // give alpha 255, red 51, green 85, blue 204.
                    this.paletteAlpha[palette][entry] = (byte)((high & 240) | (high >> 4));
                    this.paletteRgb[palette][entry * 3] = (byte)((high << 4) | (high & 15));
                    this.paletteRgb[palette][entry * 3 + 1] = (byte)((low & 240) | (low >> 4));
                    this.paletteRgb[palette][entry * 3 + 2] = (byte)((low << 4) | (low & 15));
                }
            }

            // The pixel format follows all palettes and selects the decoder in decodePixels.
            this.pixelFormat = (short)((buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8));
            if (this.glyphCount > 0) {
                this.pixelOffsets = new short[this.glyphCount];
                int total = 0;
                // scan walks a copy of offset so the size-prefixed blocks can be totalled before
                // pixelData is allocated; the second loop then reads the same blocks again through
                // offset.
                int scan = offset;

                // first pass: compute each glyph's start in the packed pixel data
                for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
                    int size = (buffer[scan++] & 255) + ((buffer[scan++] & 255) << 8);
                    this.pixelOffsets[glyph] = (short)total;
                    scan += size;
                    total += size;
                }

                this.pixelData = new byte[total];

                for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
                    i = (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8);
                    // Blocks lie back to back in glyph order, so each copy lands at the offset the
                    // first pass recorded.
                    System.arraycopy(buffer, offset, this.pixelData, this.pixelOffsets[glyph] & 65535, i);
                    offset += i;
                }
            }

            // Built only when glyphs exist; encodeGlyphPng relies on it.
            initCrcTable();
        }
    }

    /**
     * Caches images for glyphs first..last of one palette, with last -1 meaning the final glyph.
     * With sourcePalette >= 0 it only shares that palette's existing Image objects over the range.
     * Otherwise it encodes each non-empty glyph, then a mirrored image for every glyph a mirroring
     * frame part uses, over all frames whatever the range. palette must be below paletteCount, the
     * length of the outer arrays.
     */
    final void buildImages(int palette, int first, int last, int sourcePalette) {
        if (this.glyphCount != 0) {
            if (last == -1) {
                last = this.glyphCount - 1;
            }

            if (this.glyphImages == null) {
                this.glyphImages = new Image[this.paletteCount][];
                this.mirroredImages = new Image[this.paletteCount][];
            }

            if (this.glyphImages[palette] == null) {
                this.glyphImages[palette] = new Image[this.glyphCount];
                this.mirroredImages[palette] = new Image[this.glyphCount];
            }

            if (sourcePalette >= 0) {
                for (int glyph = first; glyph <= last; ++glyph) {
                    this.glyphImages[palette][glyph] = this.glyphImages[sourcePalette][glyph];
                    this.mirroredImages[palette][glyph] = this.mirroredImages[sourcePalette][glyph];
                }
            } else {
                // currentPalette is swapped in and restored afterwards, so the caller's selection
                // survives the build.
                int savedPalette = this.currentPalette;
                this.currentPalette = palette;

                for (int glyph = first; glyph <= last; ++glyph) {
                    if ((this.widths[glyph] & 255) > 0 && (this.heights[glyph] & 255) > 0) {
                        // createImage must read pngLength before any other encoding overwrites it.
                        this.glyphImages[palette][glyph] = Image.createImage(this.encodeGlyphPng(palette, glyph, 0), 0, pngLength);
                    }
                }

                // Mirrored copies go into mirroredImages, once per glyph, and only for glyphs used
                // by a frame part with flag bit 1; a nested frame part (flag 16) holds no glyph.
                if (this.frameCounts != null) {
                    int frameTotal = this.frameCounts.length;

                    for (int frame = 0; frame < frameTotal; ++frame) {
                        int partCount = this.frameCounts[frame] & 255;

                        for (int part = 0; part < partCount; ++part) {
                            int index = (this.frameStarts[frame] + part) << 2;
                            int glyph = this.frameTable[index] & 255;
                            int partFlags;
                            if (((partFlags = this.frameTable[index + 3] & 255) & 17) == 1 && this.mirroredImages[palette][glyph] == null) {
                                this.mirroredImages[palette][glyph] = Image.createImage(this.encodeGlyphPng(palette, glyph, partFlags), 0, pngLength);
                            }
                        }
                    }
                }

                this.currentPalette = savedPalette;
            }
        }
    }

    /**
     * Builds a complete paletted PNG for one glyph in a new array: header, palette, per-entry
     * alpha, one stored (uncompressed) zlib block of pixel rows, end chunk. Any nonzero transform
     * mirrors each row left to right. Returns null for an empty glyph; otherwise pngLength holds
     * the array length.
     */
    private byte[] encodeGlyphPng(int paletteIndex, int glyph, int transform) {
        int w = this.widths[glyph] & 255;
        int h = this.heights[glyph] & 255;
        if (w > 0 && h > 0) {
            // Each row is a zero filter byte plus w palette indices; at most 256 * 255 = 65280
            // bytes, which fits the 16-bit stored-block length.
            int scanlineLength = (w + 1) * h;
            // The 11 covers the three bytes copied from pngIdat after the chunk type, the four
            // length bytes and the four-byte Adler-32.
            int idatLen = scanlineLength + 11;
            int paletteSize = this.paletteRgb[paletteIndex].length;
            int paletteEntryCount = paletteSize / 3;
            // Every chunk costs 12 bytes besides its data; 45 is the 8-byte signature, the 25-byte
            // header chunk and the palette chunk's 12. Example: a 4x3 glyph with 16 entries gives
            // scanlineLength 15, idatLen 26 and 45 + 48 + 12 + 16 + 12 + 26 + 12 = 171.
            pngLength = 45 + paletteSize + 12 + paletteEntryCount + 12 + idatLen + 12;
            byte[] png = new byte[pngLength];
            System.arraycopy(pngSignature, 0, png, 0, 8);
            System.arraycopy(pngHeader, 0, png, 8, 21);
            // Width and height are 32-bit big-endian fields whose upper bytes stay zero from
            // pngHeader, as w and h never exceed 255.
            png[19] = (byte)w;
            png[23] = (byte)h;
            writePos = 29;
            // The CRC spans the chunk type and its 13 data bytes, offsets 12 to 28.
            writeInt(png, crc32(png, 12, 17, 0));
            writeInt(png, paletteSize);
            int paletteStart = writePos;
            png[writePos++] = 80;
            png[writePos++] = 76;
            png[writePos++] = 84;
            png[writePos++] = 69;
            System.arraycopy(this.paletteRgb[paletteIndex], 0, png, writePos, paletteSize);
            writePos += paletteSize;
            writeInt(png, crc32(png, paletteStart, writePos - paletteStart, 0));
            // The alpha chunk has one byte per palette entry.
            writeInt(png, paletteEntryCount);
            int trnsStart = writePos;
            png[writePos++] = 116;
            png[writePos++] = 82;
            png[writePos++] = 78;
            png[writePos++] = 83;
            System.arraycopy(this.paletteAlpha[paletteIndex], 0, png, writePos, paletteEntryCount);
            writePos += paletteEntryCount;
            writeInt(png, crc32(png, trnsStart, writePos - trnsStart, 0));
            writeInt(png, idatLen);
            int idatStart = writePos;
            System.arraycopy(pngIdat, 0, png, writePos, 7);
            writePos += 7;
            // Stored-block length, little-endian, followed by its one's complement.
            png[writePos++] = (byte)(scanlineLength & 255);
            png[writePos++] = (byte)((scanlineLength & 65280) >> 8);
            png[writePos++] = (byte)(~scanlineLength & 255);
            png[writePos++] = (byte)((~scanlineLength & 65280) >> 8);
            // decoded is the shared pixelBuffer, valid only until the next decodePixels call, so
            // it is copied straight away.
            byte[] decoded = this.decodePixels(glyph);
            int pixelStart = writePos;
            int checksumLen = w * h + h;
            int col;
            int k;
            int row;
            if (transform != 0) {
                // horizontally mirrored rows
                for (row = 0; row < h; ++row) {
                    // k starts one past the row's last pixel and walks backwards, so column 0
                    // receives the row's last pixel.
                    k = (row + 1) * w;
                    png[writePos++] = 0;

                    for (col = 0; col < w; ++col) {
                        png[writePos++] = decoded[--k];
                    }
                }
            } else {
                for (row = 0; row < h; ++row) {
                    png[writePos++] = 0;
                    System.arraycopy(decoded, row * w, png, writePos, w);
                    writePos += w;
                }
            }

            // Adler-32 covers the filter bytes and pixels (w * h + h bytes); the chunk CRC then
            // covers everything from the chunk type through that checksum.
            writeInt(png, (int)adler32(1L, png, pixelStart, checksumLen));
            writeInt(png, crc32(png, idatStart, writePos - idatStart, 0));
            System.arraycopy(pngIend, 0, png, writePos, 12);
            writePos += 12;
            return png;
        } else {
            return null;
        }
    }

    /**
     * Builds the standard reflected CRC-32 table once; returns true only when this call built it.
     */
    private static boolean initCrcTable() {
        if (crcTable != null) {
            return false;
        } else {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;

                for (int k = 8; k > 0; --k) {
                    if ((c & 1) == 1) {
                        c = -306674912 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }

            return true;
        }
    }

    /**
     * Standard CRC-32 over length bytes; crc 0 starts a fresh checksum, and the running value is
     * inverted on entry and exit so calls can be chained. crcTable must already exist.
     */
    private static int crc32(byte[] data, int offset, int length, int crc) {
        int value = ~crc;

        while (length-- != 0) {
            value = crcTable[(value ^ data[offset++]) & 255] ^ (value >>> 8);
        }

        return ~value;
    }

    /**
     * Adler-32 with the running value split into sum A (low 16 bits) and sum B (high 16 bits),
     * each reduced modulo 65521 after every byte; starting from 1, as encodeGlyphPng does, gives
     * the zlib initial value.
     */
    private static long adler32(long adler, byte[] data, int offset, int length) {
        long sumA = adler & 65535L;
        long sumB = adler >> 16 & 65535L;

        while (length-- > 0) {
            sumA = (sumA + (data[offset++] & 255)) % 65521L;
            sumB = (sumB + sumA) % 65521L;
        }

        return sumB << 16 | sumA;
    }

    /**
     * Draws every part of a frame in order, so later parts paint over earlier ones. flags bit 1
     * mirrors horizontally and bit 2 vertically about (x, y); the last two arguments are only
     * passed on to nested parts. Nothing is drawn when the font has no frames.
     */
    final void drawGlyphFrames(Graphics graphics, int frame, int x, int y, int flags, int reserved1, int reserved2) {
        if (this.frameCounts != null) {
            int count = this.frameCounts[frame] & 255;

            for (int part = 0; part < count; ++part) {
                this.drawFramePart(graphics, frame, part, x, y, flags, reserved1, reserved2);
            }
        }
    }

    /**
     * Signed x offset of a part as stored in the frame table; getOffsetY reads the y offset the
     * same way.
     */
    final int getOffsetX(int frame, int part) {
        int index = (this.frameStarts[frame] + part) << 2;
        return this.frameTable[index + 1];
    }

    final int getOffsetY(int frame, int part) {
        int index = (this.frameStarts[frame] + part) << 2;
        return this.frameTable[index + 2];
    }

    /**
     * Places one part relative to (x, y), negating an offset whose flip bit is set. Example: x
     * 100, x offset 5, glyph width 10 and flag 1 give drawX 95, then 85 after subtracting the
     * width, so the glyph covers 85..95, the mirror of 105..115.
     */
    private void drawFramePart(Graphics graphics, int frame, int part, int x, int y, int flags, int reserved1, int reserved2) {
        int index = (this.frameStarts[frame] + part) << 2;
        int partFlags = this.frameTable[index + 3] & 255;
        int glyph = this.frameTable[index] & 255;
        int drawX;
        if ((flags & 1) != 0) {
            drawX = x - this.frameTable[index + 1];
        } else {
            drawX = x + this.frameTable[index + 1];
        }

        int drawY;
        if ((flags & 2) != 0) {
            drawY = y - this.frameTable[index + 2];
        } else {
            drawY = y + this.frameTable[index + 2];
        }

        // A nested part's glyph byte names a frame; its low four flag bits are XORed in, so two
        // mirrors cancel.
        if ((partFlags & 16) != 0) {
            this.drawGlyphFrames(graphics, glyph, drawX, drawY, (flags ^ (partFlags & 15)), reserved1,
                reserved2);
        } else {
            if ((flags & 1) != 0) {
                drawX -= this.widths[glyph] & 255;
            }

            if ((flags & 2) != 0) {
                drawY -= this.heights[glyph] & 255;
            }

            this.drawGlyph(graphics, glyph, drawX, drawY, flags ^ (partFlags & 15));
        }
    }

    /**
     * Picks the image for currentPalette. If buildImages cached that palette, its entry is used
     * even when null, which draws nothing, and any nonzero flags select the mirrored cache.
     * Without a cache a PNG is encoded for this single draw. Images are anchored at their top-left
     * corner.
     */
    private void drawGlyph(Graphics graphics, int glyph, int x, int y, int flags) {
        int w = this.widths[glyph] & 255;
        int h = this.heights[glyph] & 255;
        if (w > 0 && h > 0) {
            Image image = null;
            if (this.glyphImages == null || this.glyphImages[this.currentPalette] == null) {
                image = Image.createImage(this.encodeGlyphPng(this.currentPalette, glyph, flags), 0,
                    pngLength);
            }

            if (flags != 0) {
                if (this.mirroredImages != null && this.currentPalette < this.mirroredImages.length &&
                    this.mirroredImages[this.currentPalette] != null) {
                    image = this.mirroredImages[this.currentPalette][glyph];
                }
            } else if (this.glyphImages != null && this.currentPalette < this.glyphImages.length &&
                this.glyphImages[this.currentPalette] != null) {
                image = this.glyphImages[this.currentPalette][glyph];
            }

            if (image != null) {
                graphics.drawImage(image, x, y, 0);
            }
        }
    }

    /**
     * Unpacks one glyph into the shared pixelBuffer, one palette index per byte. Bit-packed formats
     * unpack whole source bytes, so up to 7 entries past w*h may be written; encodeGlyphPng reads
     * only w*h.
     */
    private byte[] decodePixels(int glyphIndex) {
        if (this.pixelData != null && this.pixelOffsets != null) {
            int w = this.widths[glyphIndex] & 255;
            int h = this.heights[glyphIndex] & 255;
            // Glyphs larger than the shared buffer decode to null.
            if (w * h > pixelBuffer.length) {
                return null;
            } else {
                byte[] buffer = pixelBuffer;
                byte[] source = this.pixelData;
                int srcStart = this.pixelOffsets[glyphIndex] & 65535;
                int srcPos = 0;
                int pixelCount = w * h;
                int value;
                int count;
                int y;
                // Format 10225: a byte above 127 is a run of (byte - 128) copies of the next byte,
                // and any other byte is itself one pixel. Bytes 131, 7 give 7, 7, 7.
                if (this.pixelFormat == 10225) {
                    while (srcPos < pixelCount) {
                        if ((count = source[srcStart++] & 255) > 127) {
                            count -= 128;
                            value = source[srcStart++] & 255;

                            for (y = count; y > 0; --y) {
                                buffer[srcPos++] = (byte)value;
                            }
                        } else {
                            buffer[srcPos++] = (byte)count;
                        }
                    }
                } else if (this.pixelFormat == 5632) {
                    // Two 4-bit pixels per byte, high nibble first.
                    while (srcPos < pixelCount) {
                        value = source[srcStart++] & 255;
                        buffer[srcPos++] = (byte)(value >> 4 & 15);
                        buffer[srcPos++] = (byte)(value & 15);
                    }
                } else if (this.pixelFormat == 1024) {
                    // Four 2-bit pixels per byte, most significant pair first.
                    while (srcPos < pixelCount) {
                        value = source[srcStart++] & 255;
                        buffer[srcPos++] = (byte)(value >> 6 & 3);
                        buffer[srcPos++] = (byte)(value >> 4 & 3);
                        buffer[srcPos++] = (byte)(value >> 2 & 3);
                        buffer[srcPos++] = (byte)(value & 3);
                    }
                } else if (this.pixelFormat == 512) {
                    // Eight 1-bit pixels per byte, most significant bit first.
                    while (srcPos < pixelCount) {
                        value = source[srcStart++] & 255;
                        buffer[srcPos++] = (byte)(value >> 7 & 1);
                        buffer[srcPos++] = (byte)(value >> 6 & 1);
                        buffer[srcPos++] = (byte)(value >> 5 & 1);
                        buffer[srcPos++] = (byte)(value >> 4 & 1);
                        buffer[srcPos++] = (byte)(value >> 3 & 1);
                        buffer[srcPos++] = (byte)(value >> 2 & 1);
                        buffer[srcPos++] = (byte)(value >> 1 & 1);
                        buffer[srcPos++] = (byte)(value & 1);
                    }
                } else if (this.pixelFormat == 22018) {
                    // One byte per pixel, copied as is.
                    while (srcPos < pixelCount) {
                        buffer[srcPos++] = source[srcStart++];
                    }
                } else if (this.pixelFormat == 22258) {
                    // Format 22258 swaps the run rules: above 127 starts (byte - 128) literal
                    // bytes, otherwise the byte counts repeats of the following value. Bytes 3, 9
                    // give 9, 9, 9.
                    while (srcPos < pixelCount) {
                        if ((count = source[srcStart++] & 255) > 127) {
                            for (y = count - 128; y > 0; --y) {
                                buffer[srcPos++] = source[srcStart++];
                            }
                        } else {
                            value = source[srcStart++] & 255;

                            for (y = count; y > 0; --y) {
                                buffer[srcPos++] = (byte)value;
                            }
                        }
                    }
                }

                return buffer;
            }
        } else {
            return null;
        }
    }

    /**
     * Selects the palette used by later drawGlyph calls.
     */
    final void setCurrentPalette(int palette) {
        this.currentPalette = palette;
    }

    final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * drawTextWithIcons steps down by this plus the height of glyph 0 at each newline.
     */
    final void setLineHeight(int height) {
        this.lineHeight = height;
    }

    /**
     * Returns the widest line in pixels. A start of 0 or more measures from start to the next
     * newline; a negative start counts from 0, but only -1 continues past newlines. Byte 125 ends
     * the text wherever it is.
     */
    final int measureWidth(byte[] text, int start) {
        int from = 0;
        if (start > 0) {
            from = start;
        }

        int end = text.length;

        for (int pos = 0; pos < end; ++pos) {
            if (text[pos] == 125) {
                end = pos;
                break;
            }
        }

        boolean lineEnded = false;
        int width = 0;
        int maxWidth = 0;

        for (int pos = from; pos < end && !lineEnded; ++pos) {
            int ch = text[pos];
            if (ch < 0) {
                ch += 256;
            }

            // Byte 124 reserves 12 pixels for an icon, in place of a glyph.
            if (ch > 32) {
                if (ch > 255) {
                    ch = 0;
                } else if (ch == 124) {
                    width += 12;
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                    continue;
                } else {
                    ch = toGlyphIndex(ch);
                }
            } else {
                if (ch == 32) {
                    // A space advances by glyph 0's width plus the spacing stored as the first
                    // frame part's x offset, but does not raise maxWidth.
                    width += (this.widths[0] & 255) + this.frameTable[1];
                    continue;
                }

                if (ch == 10) {
                    lineEnded = true;
                }
            }

            if (lineEnded) {
                // a start of -1 measures across all lines
                lineEnded = start != -1;
                width = 0;
            } else {
                // Reads frame-table entry ch directly, which matches frame 0 part ch as drawn by
                // drawTextWithIcons when frame 0 starts at entry 0. Example: width 6, x offset 1
                // and spacing 1 advance the pen by 6.
                int glyph = this.frameTable[ch << 2] & 255;
                // Advance is glyph width minus the part's x offset plus spacing. maxWidth grows
                // only here and at an icon, so trailing spaces do not count.
                width += (this.widths[glyph] & 255) - this.frameTable[(ch << 2) + 1] + this.frameTable[1];
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        return maxWidth;
    }

    final void drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
        this.drawTextWithIcons(graphics, text, x, y, anchor, null, null);
    }

    /**
     * Anchor bits follow MIDP Graphics: 8 right, 1 horizontal centre, 32 bottom, 2 vertical
     * centre (of the first line). Each byte 124 draws the next icons entry from iconFont, so icons
     * needs one entry per such byte; without iconFont it draws as a character.
     */
    final void drawTextWithIcons(Graphics graphics, byte[] text, int x, int y, int anchor, BitmapFont iconFont, int[] icons) {
        // The first frame part's y offset is taken off once, so each character's own y offset
        // lands relative to y.
        y -= this.frameTable[2];
        int charHeight = this.heights[0] & 255;
        int penX = x;
        int penY = y;
        int iconIndex = 0;
        boolean lineStart = true;
        int end = text.length;

        int pos;
        for (pos = 0; pos < end; ++pos) {
            if (text[pos] == 125) {
                end = pos;
                break;
            }
        }

        for (pos = 0; pos < end; ++pos) {
            if (lineStart) {
                // Each line is measured on its own, so horizontal anchoring realigns every line
                // about x; with HCENTER a 50-pixel line at x 120 starts at 95.
                int lineWidth = this.measureWidth(text, pos);
                if ((anchor & Graphics.RIGHT) != 0) {
                    penX -= lineWidth;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    penX -= lineWidth >> 1;
                }

                if ((anchor & Graphics.BOTTOM) != 0) {
                    penY -= charHeight;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    penY -= charHeight >> 1;
                }

                // The vertical anchor places the first line; the others follow a line pitch apart.
                anchor &= ~(Graphics.BOTTOM | Graphics.VCENTER);
                lineStart = false;
            }

            int ch = text[pos];
            if (ch < 0) {
                ch += 256;
            }

            if (ch > 32) {
                if (ch > 255) {
                    ch = 0;
                }

                if (iconFont != null && ch == 124) {
                    // The icon frame is drawn one pixel right of half its width from the pen, and
                    // the pen then moves by the frame's full width from frameInfo.
                    iconFont.drawGlyphFrames(graphics, icons[iconIndex], penX + (iconFont.getFrameWidth(icons[iconIndex]) >> 1) + 1, penY,
                        0, 0, 0);
                    penX += iconFont.getFrameWidth(icons[iconIndex]);
                    ++iconIndex;
                    continue;
                }

                ch = toGlyphIndex(ch);
            } else {
                if (ch == 32) {
                    penX += (this.widths[0] & 255) + this.frameTable[1];
                    continue;
                }

                if (ch == 10) {
                    penX = x;
                    // The next line starts back at x, one glyph-0 height plus lineHeight lower.
                    penY += this.lineHeight + charHeight;
                    lineStart = true;
                    continue;
                }
            }

            int glyph = this.frameTable[ch << 2] & 255;
            // Frame 0 part ch draws the character with its stored x and y offsets.
            this.drawFramePart(graphics, 0, ch, penX, penY, 0, 0, 0);
            penX += (this.widths[glyph] & 255) - this.frameTable[(ch << 2) + 1] + this.frameTable[1];
        }

    }

    /**
     * Maps a byte value to a glyph index. 32..127 become 0..95 (65 gives 33), a few single codes
     * map to fixed glyphs, 191..255 go through charMapTable (200 reads entry 9), and every other
     * code falls back to glyph 0.
     */
    static int toGlyphIndex(int code) {
        int result;
        if (code > 31 && code < 128) {
            result = code - 32 & 255;
        } else if (code == 140) {
            result = 121;
        } else if (code == 156) {
            result = 0;
        } else if (code == 160) {
            result = 32;
        } else if (code == 161) {
            result = 124;
        } else if (code == 169) {
            result = 127;
        } else if (code > 190) {
            result = charMapTable[code - 191] & 255;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Returns the top y that centres a block of lines on y, counting newlines plus one up to byte
     * 125. Example: 2 lines, lineHeight 2 and glyph-0 height 10 give (2 * 12 - 2 - 1) >> 1 = 10,
     * so y - 10.
     */
    final int getTextTop(byte[] text, int y) {
        int lines = 1;
        int end = text.length;

        for (int pos = 0; pos < end; ++pos) {
            if (text[pos] == 10) {
                ++lines;
            } else if (text[pos] == 125) {
                // Setting pos to end stops the count at byte 125.
                pos = end;
            }
        }

        return y - (lines * (this.lineHeight + (this.heights[0] & 255)) - this.lineHeight - 1 >> 1);
    }

    /**
     * Writes value big-endian at writePos, as PNG lengths and checksums need, and advances
     * writePos by 4.
     */
    private static void writeInt(byte[] data, int value) {
        data[writePos++] = (byte)(value >> 24 & 255);
        data[writePos++] = (byte)(value >> 16 & 255);
        data[writePos++] = (byte)(value >> 8 & 255);
        data[writePos++] = (byte)(value & 255);
    }

    /**
     * Drops pixel data and palettes. Afterwards encodeGlyphPng cannot run, so only images already
     * cached by buildImages can still be drawn; load must have created the palette arrays first.
     */
    final void release() {
        this.pixelData = null;
        this.pixelOffsets = null;

        for (int n = 0; n < 16; ++n) {
            this.paletteRgb[n] = null;
            this.paletteAlpha[n] = null;
        }

        this.paletteRgb = null;
        this.paletteAlpha = null;
    }

    /**
     * Byte 3 of the frame's frameInfo record, unsigned; getFrameWidth reads byte 2.
     */
    final int getFrameHeight(int frameIndex) {
        return this.frameInfo[(frameIndex << 2) + 3] & 255;
    }

    final int getFrameWidth(int frameIndex) {
        return this.frameInfo[(frameIndex << 2) + 2] & 255;
    }

    /**
     * Pixel height of text: glyph-0 height per line, plus 1 for one line or 4 for several, plus
     * lineHeight - 3 per extra line. Example: height 10, 3 lines and lineHeight 2 give 30 + 4 - 2
     * = 32.
     */
    final int measureTextHeight(byte[] text) {
        int lines = 1;
        int end = text.length;

        for (int pos = 0; pos < end; ++pos) {
            if (text[pos] == 10) {
                ++lines;
            } else if (text[pos] == 125) {
                pos = end;
            }
        }

        return this.heights[0] * lines + (lines == 1 ? 1 : 4) + (this.lineHeight - 3) * (lines - 1);
    }
}
