/*
 * Loads a chunked binary animation file into parallel arrays and draws its frames as sets of image
 * pieces. The constructor reads every chunk at once through a ByteReader and then drops it, so all
 * later work uses only the arrays. A region is a rectangle of a source image, a piece places a
 * region at an offset inside a frame, a frame is a run of pieces, and a sequence is a run of frame
 * indices. Before loadImages, draw cuts regions from the source images on each call. After it,
 * draw blits pre-cut region images, and the source images and names are released.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {

    private ByteReader reader;
    /**
     * Region r occupies entries 6*r to 6*r+5; for example, region 2 uses entries 12 to 17.
     */
    private short[] regions;
    /**
     * Frame f draws the pieces from frameStart[f] through frameStart[f]+frameCount[f]-1.
     */
    private short[] frameStart;
    private byte[] frameCount;
    private short[] frameX;
    private byte[] frameY;
    /**
     * Two entries per piece, x then y, added to the draw position.
     */
    private short[] pieceOffsets;
    private short[] pieceSources;
    private byte[] pieceRegion;
    private byte[] pieceCount;
    /**
     * Sequence s plays the frameIndices entries starting at sequenceStart[s], for
     * sequenceLength[s] frames.
     */
    private short[] sequenceStart;
    private short[] sequenceLength;
    private byte[] frameIndices;
    private Image[] images;
    private String[] imageNames;
    private byte imageCount;
    private Image[] regionImages;
    /**
     * Set only by loadImages. It switches draw from cutting regions to drawing pre-cut images.
     */
    private boolean ready;

    public Animation(String fileName) {
        this.reader = new ByteReader(fileName);
        load();
    }

    private void load() {
        // The file starts with a one-byte chunk count. Each chunk has a type byte and a short
        // size, and unknown types are skipped by that size.
        byte chunkCount = this.reader.readByte();
        byte chunkType;
        short chunkSize;

        for(byte index = 0; index < chunkCount; ++index) {
            chunkType = this.reader.readByte();
            chunkSize = this.reader.readShort();
            switch(chunkType) {
            case -96:
                // image file names, read in place from the reader's buffer
                short size = chunkSize;
                // The stream covers the chunk bytes in place. The reader is moved past them before
                // parsing, so a parsing failure still leaves it at the next chunk.
                ByteArrayInputStream s = new ByteArrayInputStream(this.reader.data, this.reader.position, size);
                DataInputStream d = new DataInputStream(s);
                this.reader.skip(size);

                try {
                    this.imageCount = d.readByte();
                    this.imageNames = new String[this.imageCount];
                    this.images = new Image[this.imageCount];

                    for(byte i = 0; i < this.imageCount; ++i ) {
                        this.imageNames[i] = d.readUTF();
                    }

                    s.close();
                    d.close();
                    break;
                } catch(Exception e) {
                    break;
                }
            case -95:
                readRegions();
                break;
            case -94:
                readFrames();
                break;
            case -93:
                readSequences();
                break;
            default:
                this.reader.skip(chunkSize);
            }
        }

        // The reader is dropped here, so everything loadImages and draw need must come from this
        // pass.
        this.reader.close();
        this.reader = null;
    }

    // each region is six values: image, x, y, width, height, transform
    private void readRegions() {
        // Converts the region count into array entries, six per region.
        int numRegions = reader.readShort() * 6;
        byte dataFormat = reader.readByte();
        regions = new short[numRegions];
        for (short i = 0; i < numRegions; i++) {
            // Entries 1 and 2 (x, y) are shorts when the format byte is 1. Otherwise they are
            // unsigned bytes like the other entries, so with format 0 a byte of 200 gives 200, not
            // -56.
            if (i % 6 != 1 && i % 6 != 2) {
                regions[i] = (short) (reader.readByte() & 0xFF);
            } else if (dataFormat == 1) {
                regions[i] = reader.readShort();
            } else {
                regions[i] = (short) (reader.readByte() & 0xFF);
            }
        }
    }

    private void readFrames() {
        short numFrames = reader.readShort();
        frameStart = new short[numFrames];
        frameCount = new byte[numFrames];
        frameX = new short[numFrames];
        frameY = new byte[numFrames];
        for (int i = 0; i < numFrames; i++) {
            frameStart[i] = reader.readShort();
            frameCount[i] = reader.readByte();
            frameX[i] = reader.readShort();
            frameY[i] = reader.readByte();
        }

        short numPieces = reader.readShort();
        pieceOffsets = new short[numPieces << 1];
        pieceRegion = new byte[numPieces];
        for (int i = 0; i < numPieces; i++) {
            pieceOffsets[i << 1] = reader.readShort();
            pieceOffsets[(i << 1) + 1] = reader.readShort();
            pieceRegion[i] = reader.readByte();
        }

        short numFrameData = reader.readShort();
        pieceSources = new short[numFrameData << 2];
        pieceCount = new byte[numFrameData];
        for (int i = 0; i < numFrameData; i++) {
            pieceSources[i << 2] = reader.readShort();
            pieceSources[(i << 2) + 1] = reader.readShort();
            pieceSources[(i << 2) + 2] = (short) (reader.readByte() & 0xFF);
            pieceSources[(i << 2) + 3] = (short) (reader.readByte() & 0xFF);
            pieceCount[i] = reader.readByte();
        }
    }

    private void readSequences() {
        short numSequences = reader.readShort();
        sequenceStart = new short[numSequences];
        sequenceLength = new short[numSequences];
        for (int i = 0; i < numSequences; i++) {
            sequenceStart[i] = reader.readShort();
            sequenceLength[i] = reader.readShort();
        }

        short numFrames = reader.readShort();
        frameIndices = new byte[numFrames];
        for (int i = 0; i < numFrames; i++) {
            frameIndices[i] = reader.readByte();
        }
    }

    public final void loadImages(String prefix) {
        int regionCount;
        for (byte index = 0; index < imageCount; index++) {
            images[index] = ResourceUtil.loadImage(new StringBuffer(String.valueOf(prefix)).append(imageNames[index]).toString());
            // Names are not needed once the images are loaded. After this call both arrays are
            // null, so draw must take its ready branch.
            imageNames[index] = null;
        }
        imageNames = null;
        regionCount = regions.length / 6;
        regionImages = new Image[regionCount];
        for (short i = 0; i < regionCount; i++) {
            int offset = i * 6;
            // Each region becomes its own image with its transform already applied, which lets
            // draw use plain drawImage.
            regionImages[i] = Image.createImage(images[regions[offset]], regions[offset + 1], regions[offset + 2], regions[offset + 3], regions[offset + 4], regions[offset + 5]);
        }
        images = null;
        ready = true;
    }

    public final short draw(Graphics g, byte sequenceIndex, short frameIndex, short x, short y) {
        short nextFrameIndex;

        // An out-of-range sequence draws nothing and returns 0, the same value as a wrap-around.
        if (sequenceIndex < 0 || sequenceIndex >= sequenceStart.length) {
            return 0;
        }
        // The stored frame number is read unsigned, so up to 255 frames can be addressed. For
        // example, sequence start 10 with frameIndex 3 reads entry 13.
        int frameIdx = frameIndices[sequenceStart[sequenceIndex] + frameIndex] & 0xFF;
        for (byte i = 0; i < frameCount[frameIdx]; i++) {
            int pieceIndex = frameStart[frameIdx] + i;
            int drawX = pieceOffsets[pieceIndex << 1] + x;
            int drawY = pieceOffsets[(pieceIndex << 1) + 1] + y;
            if (ready) {
                int imgIndex = pieceRegion[pieceIndex] & 0xFF;
                // Anchored at the top left, so piece offsets give the top-left corner.
                g.drawImage(regionImages[imgIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                int imgIndex = (pieceRegion[pieceIndex] & 0xFF) * 6;
                int source = regions[imgIndex] & 0xFF;
                // Before loadImages a source image is loaded on first use, by its stored name.
                if (images[source] == null) {
                    // No prefix is added here, unlike in loadImages.
                    images[source] = ResourceUtil.loadImage(imageNames[source]);
                }
                g.drawRegion(images[source], regions[imgIndex + 1], regions[imgIndex + 2], regions[imgIndex + 3] & 0xFF, regions[imgIndex + 4] & 0xFF, regions[imgIndex + 5], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Wraps to 0 after the last frame. With a sequence length of 4, frame 3 returns 0, which
        // callers can treat as the end of one play.
        nextFrameIndex = (short)(frameIndex + 1);
        if (nextFrameIndex >= sequenceLength[sequenceIndex]) {
            nextFrameIndex = 0;
        }
        return nextFrameIndex;
    }
}
