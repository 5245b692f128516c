/*
 * Abstract base for on-screen components placed inside a ComponentContainer, holding position,
 * packed size, a flag word, packed gradient colour indices and packed border style indices.
 * readFrom fills that state from a Packet, with flag bits deciding which optional fields follow.
 * drawBackground paints a border from Raster.borderStyles and a vertical gradient from colorBlock,
 * and drawImage paints a cached sprite, each picking alternate values while isInPaint holds.
 * Layout, root, logger, image cache and render state are all found by delegating through parent,
 * so those calls need parent set. The 0x10000 flag bit is kept across readFrom and toggled only by
 * setFlag, which invalidates the parent region and may fire an action.
 */
package unnamed;

/**
 * Subclasses supply draw and onResize; the defaults for key handling, hit lookup, findChild and
 * opacity here only ever answer for this one component.
 */
public abstract class Component {
    /**
     * Image id shown instead of animIndex while the component is in paint state
     */
    private int paintImageId;
    
    /**
     * Component id
     */
    public short tag;
    
    /**
     * Image id
     */
    public int animIndex;


    /**
     * X position within the parent
     */
    short posX;
    
    /**
     * Y position within the parent
     */
    public short posY;
    
    /**
     * Action id run by runAction
     */
    public short actionId;
    
    /**
     * Component flags
     */
    private int flags;

    /**
     * Action id handed to parent.triggerAction when the 0x10000 bit turns on; readFrom replaces it
     * only when packet flag bit 512 is set.
     */
    private short extraFlags = 0;
    
    /**
     * Four packed color indices for the background gradient
     */
    private int drawState;
    
    /**
     * Two packed border style indices
     */
    private int styleBits;
    

    // Width in the upper 16 bits, height in the lower 16 bits
    public int size;

    /**
     * Parent container
     */
    ComponentContainer parent;
    
    /**
     * Width and height are cast to short and packed into size; posX stays 0 and only posY comes
     * from the arguments.
     */
    public Component(int y, int width, int height) {
        tag = 0;
        animIndex = 0;
        parent = null;
        paintImageId = 0;
        posX = 0;
        actionId = 0;
        flags = 0;
        drawState = 0;
        styleBits = 0;
        extraFlags = 0;
        posX = 0;
        posY = (short)y;
        
        setWidth((short)width);
        setHeight((short)height);
    }

    /**
     * Leaves every field at its Java default, zero or null, so size, flags and parent must be set
     * later, for example by readFrom.
     */
    protected Component() {
    }
    
    /**
     * Bit 1 of flags, which readFrom copies from the packet; setVisible does not touch this bit.
     */
    public final boolean isVisible() {
        return (this.flags & 1) == 1;
    }
    
    /**
     * Maps posY through parent.toParentY, so it throws NullPointerException when parent is null.
     */
    public int getTop() {
        return this.parent.toParentY(this.posY);
    }


    /**
     * Gets the color index stored in bits 24-31 of drawState.
     */
    private short getPaintBottomColor() {
        // Bits 24-31 are the bottom gradient colour index used in paint state; bits 16-23 are its
        // top partner.
        return (extractByte(this.drawState, 24));
    }

    /**
     * Gets the color index stored in bits 8-15 of drawState.
     */
    private short getBottomColor() {
        // Bits 8-15 are the bottom gradient colour index outside paint state, paired with bits 0-7
        // as the top colour.
        return (extractByte(this.drawState, 8));
    }
    
    /**
     * The default refuses every key code.
     */
    public boolean canHandle(int keyCode) {
        return false;
    }
    
    /**
     * Bit 0x10000 is the bit setFlag toggles and readFrom keeps across decoding; isInPaint treats
     * it as paint state.
     */
    public final boolean isChanged() {
        return (flags & 0x10000) == 65536;
    }
    
    /**
     * Bit 0x400; release hides the focused component when it is set.
     */
    public final boolean isInvalid() {
        return (flags & 0x400) == 1024;
    }
    
    public boolean canAccept(int keyCode) {
        return false;
    }
    
    /**
     * Bit 64 of flags, taken straight from the packet flag word.
     */
    public final boolean isPressed() {
        return (flags & 64) == 64;
    }
    
    /**
     * Bits 0-7 hold the top gradient colour index outside paint state.
     */
    public final void setStateLow(int value) {
        this.drawState = setByte(this.drawState, value, 0);
    }

    /**
     * Sets bits 0-7 of the style (styleBits)
     */
    private void setStyleLow(short s) {
        this.styleBits = setByte(this.styleBits, s, 0);
    }

    /**
     * Sets bits 8-15 of the style (styleBits)
     */
    private void setStyleHigh(short s) {
        this.styleBits = setByte(this.styleBits, s, 8);
    }
    
    /**
     * Bits 24-31 hold the bottom gradient colour index in paint state; a zero here turns the paint
     * gradient off.
     */
    public final void setStateHigh(int value) {
        this.drawState = setByte(this.drawState, value, 24);
    }
    
    /**
     * Bits 16-23 hold the top gradient colour index in paint state.
     */
    public final void setStateMid(int value) {
        this.drawState = setByte(this.drawState, value, 16);
    }
    
    /**
     * Bits 8-15 hold the bottom gradient colour index outside paint state; zero turns that
     * gradient off.
     */
    public final void setStateUpper(int value) {
        this.drawState = setByte(this.drawState, value, 8);
    }


    /**
     * Sets the lower 16 bits of the size
     */
    private void setHeight( short s) {
        // The height is read back as (short)size, so values from 32768 up read as negative.
        this.size = setShortBits(this.size, s, 0);
    }

    /**
     * Sets the upper 16 bits of the size
     */
    private void setWidth( short s) {
        this.size = setShortBits(this.size, s, 16);
    }
    
    /**
     * Bottom edge of this component clamped to the parent's bound; for example top 100, height 30
     * and a parent bound of 120 give 120.
     */
    protected int getBottomBound() {
        return Math.min(getTop() + (short)this.size, this.parent.getBottomBound());
    }
    
    /**
     * Top edge clamped to the parent's top bound, so bounds shrink as they nest.
     */
    protected int getTopBound() {
        return Math.max(getTop(), this.parent.getTopBound());
    }
    
    protected Block getRoot() {
        return this.parent.getRoot();
    }
    
    /**
     * focused is dereferenced without a null check, so the root must have a focused component.
     * When not forced and this is the focused one, it replays index 12 through shouldRepaint,
     * which can run the action.
     */
    protected final boolean release(boolean force) {
        Component focused = getRoot().getFocused();
        
        boolean repainted = false;
        if((!force && focused == this)) {
            repainted = shouldRepaint((byte)12, null);
        }
        
        // Runs whether or not force is set or this is the focused component; setVisible(false)
        // clears its 0x10000 bit.
        if(focused.isInvalid()) {
            focused.setVisible(false);
        }
        
        return repainted;
    }
    
    protected void updateBounds() {
        // Because getBottomBound is at most this bottom edge, this only holds when the parent's
        // bottom bound cuts the component off.
        if (this.getTop() + (short) this.size > this.getBottomBound()) {
            this.parent.scrollToChild(this);
        }
        
        // Checked separately, so a component taller than the visible area asks for both scrolls in
        // turn.
        if (this.getTop() < this.getTopBound()) {
            this.parent.scrollToChildRev(this);
        }
    }
    
    abstract void onResize(int newSize);
    abstract void draw(Raster frameBuffer, int x, int y, int[] colorBlock);
    
    /**
     * Example: value 0x11223344 with shift 8 gives 0x33.
     */
    static short extractByte(int value, int shift) {
        return (short)(value >> shift & 255);
    }
    
    /**
     * Only the low 8 bits of s are used; bits 0xAABBCCDD, s 0x1FF and shift 8 give 0xAABBFFDD.
     */
    static int setByte(int bits, int s, int shift) {
        return bits & ~(255 << shift) | (s & 255) << shift;
    }

    void onEvent(ComponentList list, EventContext context) {
    }

    /**
     * Zero means no action, and the result is false without asking the root.
     */
    boolean runAction() {
        boolean retval = false;
        
        if(this.actionId != 0) {
            retval = getRoot().triggerAction(this.actionId);
        }
        
        return retval;
    }
    
    /**
     * The read order below is the wire layout: four shorts of geometry, the flag short, optional
     * fields chosen by its bits, then actionId.
     */
    void readFrom(Packet packet) {
        this.posX = packet.readShort();
        this.posY = packet.readShort();
        setWidth(packet.readShort());
        setHeight(packet.readShort());
        
        short flags2 = packet.readShort();
        // The old paint bit is read before flags is replaced so it can be put back.
        boolean old = this.isChanged();
        // flags2 is a short, so from 0x8000 up the sign fills bits 16-31. When it is non-negative,
        // bit 0x20000 ends up cleared, so the next drawImage looks up both images again.
        this.flags = flags2;
        if(old != this.isChanged()) {
            // Flipping 0x10000 restores the earlier paint bit, whatever the packet carried there.
            this.flags = flags2 ^ 65536;
        }
        
        if((flags2 & 128) == 128) {
            this.setStyleHigh(packet.readUnsignedByte());
        }
        else {
            this.setStyleHigh((short)0);
        }
        
        if((flags2 & 2) == 2) {
            this.setStyleLow(packet.readUnsignedByte());
        }
        else {
            this.setStyleLow((short)0);
        }
        
        // Unlike the style bytes, animIndex and paintImageId, the drawState bytes are not reset when
        // bits 4 or 8 are absent, so the earlier values stay. tag and extraFlags behave the same
        // way.
        if((flags2 & 4) == 4) {
            this.setStateLow(packet.readUnsignedByte());
            this.setStateUpper(packet.readUnsignedByte());
        }
        
        if((flags2 & 8) == 8) {
            // This pair arrives as bits 24-31 then bits 16-23, the reverse of the bit-4 pair's
            // low-to-high order.
            this.setStateHigh(packet.readUnsignedByte());
            this.setStateMid(packet.readUnsignedByte());
        }
        
        if((flags2 & 16) == 16) {
            this.animIndex = packet.readInt();
        }
        else {
            this.animIndex = 0;
        }
        
        if((flags2 & 32) == 32) {
            this.paintImageId = packet.readInt();
        }
        else {
            this.paintImageId = 0;
        }
        
        if((flags2 & 256) == 256) {
            this.tag = packet.readShort();
        }
        
        if((flags2 & 512) == 512) {
            this.extraFlags = packet.readShort();
        }
        
        // Read for every packet, after all optional fields.
        this.actionId = packet.readShort();
    }
    
    void readFromTyped(Packet packet, byte type) {
        // The base ignores type.
        this.readFrom(packet);
    }
    
    short getActionAt(int x, int y) {
        // Every point in the component maps to the same action id.
        return this.actionId;
    }
    
    Component findChild(short tagVal) {
        // A leaf can only match its own tag; any other tag gives null.
        if(this.tag == tagVal) {
            return this;
        }
        
        return null;
    }
    
    Component resolve(int x, int y) {
        return this;
    }
    
    Logger getLogger() {
        return this.parent.getLogger();
    }
    
    RemoteCache getImages() {
        return this.parent.getImages();
    }
    
    RenderContext getRenderState() {
        return this.parent.getRenderState();
    }

    /**
     * The base never reports itself opaque at any position.
     */
    boolean isOpaque(int pos) {
        return false;
    }
    
    void notifyParent() {
        if (this.parent != null) {
            // Width comes from an arithmetic shift and height from a short cast, so both carry the
            // sign of their 16-bit halves. Nothing is invalidated without a parent.
            this.parent.invalidateRegion(this.posX, this.posY, this.size >> 16, (short) this.size);
        }
    }


    final void drawBackground(Raster frameBuffer, int spriteOriginX, int spriteOriginY, int[] colorBlock) {
        // Border style comes from bits 8-15 in paint state when non-zero, otherwise from bits 0-7.
        // Example: styleBits 0x0305 gives 3 in paint and 5 otherwise, and 0x0005 gives 5 either
        // way.
        boolean inPaint = isInPaint();
        short borderStyle = extractByte(this.styleBits, 8);
        if(!inPaint || borderStyle == 0) {
            borderStyle = extractByte(this.styleBits, 0);
        }

        int[] borderData = null;
        if(borderStyle != 0) {
            // A style out of range or with a null entry is logged with code 48 and no border is
            // drawn, but the gradient below is still drawn at full size.
            borderData = borderStyle >= 0 && borderStyle < frameBuffer.borderStyles.length ? frameBuffer.borderStyles[borderStyle] : null;

            if(borderData == null) {
                this.getLogger().log((short)2, (short)48, null, borderStyle);

            } else {
                int dx = this.posX + spriteOriginX;
                int dy = this.posY + spriteOriginY;
                int width = this.size >> 16;
                short height = (short)this.size;

                // border sizes: left, top, right, bottom
                int rowIndex = 0;
                int lBorderWidth = borderData[rowIndex++];
                int topBorderHeight = borderData[rowIndex++];
                int rBorderWidth = borderData[rowIndex++];
                int bottomBorderHeight = borderData[rowIndex++];

                // X where the right border starts; the interior spans dx + L up to this.
                int topRightX = dx + width - rBorderWidth;
                int leftHeight = height - topBorderHeight - bottomBorderHeight;

                // Interior row span clipped to the raster's left and right clip; when it is empty
                // nothing of the border is drawn, not even the side columns.
                int lLowerBound = Math.max(frameBuffer.clipLeft, dx + lBorderWidth);
                int rUpperBound = Math.min(topRightX, frameBuffer.clipRight);
                int lLeftWidth = rUpperBound - lLowerBound;
                if(lLeftWidth > 0) {
                    int dataIndex = rowIndex;

                    if (dy < frameBuffer.clipBottom) {
                        //Fill top
                        if(lBorderWidth > 0 || topBorderHeight > 0) {
                            frameBuffer.drawPixels(dx, dy, borderData, 4, lBorderWidth, topBorderHeight, true);
                        }
                        int rowData = 4 + (lBorderWidth * topBorderHeight);

                        for (int row = 0; row < topBorderHeight; ++row) {
                            // Rows are checked against the vertical clip here, while the
                            // horizontal clip is already in lLowerBound and lLeftWidth.
                            if (dy + row < frameBuffer.clipBottom && dy + row >= frameBuffer.clipTop) {
                                frameBuffer.fillRow(lLowerBound, dy + row, lLeftWidth, borderData[rowData]);
                            }
                            ++rowData;
                        }
                        if(rBorderWidth > 0 || topBorderHeight > 0) {
                            frameBuffer.drawPixels(topRightX, dy, borderData, rowData, rBorderWidth, topBorderHeight, true);
                        }
                        // dataIndex must end up past the whole top section so the side column
                        // colours are read from the right offset.
                        dataIndex = rowData + rBorderWidth * topBorderHeight;
                    }

                    int middleY = dy + topBorderHeight;
                    //left
                    for (int column = 0; column < lBorderWidth; ++column) {
                        // Left columns are checked only against clipLeft and right columns only
                        // against clipRight.
                        if (dx + column >= frameBuffer.clipLeft) {
                            frameBuffer.fillColumn(dx + column, middleY, leftHeight, borderData[dataIndex]);
                        }
                        ++dataIndex;
                    }

                    //right
                    for (int column = 0; column < rBorderWidth; ++column) {
                        if (topRightX + column < frameBuffer.clipRight) {
                            frameBuffer.fillColumn(topRightX + column, middleY, leftHeight, borderData[dataIndex]);
                        }
                        ++dataIndex;
                    }

                    //body
                    int color = borderData[dataIndex++];
                    int bottomY;
                    // A body colour of 0 leaves the interior unpainted and just moves bottomY past
                    // the middle band.
                    if (color == 0) {
                        bottomY = middleY + leftHeight;
                    } else {
                        // Rows above clipTop are skipped. Example: middleY 10, clipTop 15 and
                        // leftHeight 20 give delta 5, bottomY 15 and at most 15 rows, further
                        // limited by clipBottom.
                        int delta = middleY < frameBuffer.clipTop ? Math.min(leftHeight, frameBuffer.clipTop - middleY) : 0;
                        bottomY = middleY + delta;
                        int rowsLeft = Math.min(leftHeight - delta, frameBuffer.clipBottom - bottomY);
                        if (rowsLeft > 0) {
                            // An alpha byte of 0xFF marks an opaque colour; one row is filled and
                            // then copied down, since every row of the body is the same.
                            if ((color & -16777216) == -16777216) {
                                // opaque: fill one row and copy it down
                                frameBuffer.fillRow(lLowerBound, bottomY, lLeftWidth, color);
                                int[] pixels = frameBuffer.pixels;
                                int srcPos;
                                int dstPos = srcPos = lLowerBound + frameBuffer.stride * bottomY;
                                int copies = rowsLeft - 1;

                                while (--copies >= 0) {
                                    dstPos += frameBuffer.stride;
                                    System.arraycopy(pixels, srcPos, pixels, dstPos, lLeftWidth);
                                }

                                bottomY += rowsLeft;
                            } else {
                                // Colours with alpha below 0xFF are filled row by row through
                                // fillRow.
                                int remaining = rowsLeft;
                                while (--remaining >= 0) {
                                    frameBuffer.fillRow(lLowerBound, bottomY, lLeftWidth, color);
                                    ++bottomY;
                                }
                            }
                        }
                    }

                    //bottom
                    if (bottomY < frameBuffer.clipBottom) {
                        if (lBorderWidth > 0 || bottomBorderHeight > 0) {
                            frameBuffer.drawPixels(dx, bottomY, borderData, dataIndex, lBorderWidth, bottomBorderHeight, true);
                        }

                        int rowData = dataIndex + lBorderWidth * bottomBorderHeight;

                        for (int row = 0; row < bottomBorderHeight; ++row) {
                            if (bottomY + row < frameBuffer.clipBottom && bottomY + row >= frameBuffer.clipTop) {
                                frameBuffer.fillRow(lLowerBound, bottomY + row, lLeftWidth, borderData[rowData]);
                            }
                            ++rowData;
                        }

                        if (rBorderWidth > 0 || bottomBorderHeight > 0) {
                            frameBuffer.drawPixels(topRightX, bottomY, borderData, rowData, rBorderWidth, bottomBorderHeight, true);
                        }
                    }
                }
            }
        }

        int topColor = 0;
        int bottomColor = 0;
        boolean hasGradient = false;
        // The paint pair is used only when its bottom index is non-zero; there is no fallback to
        // the normal pair, so in paint a zero there means no gradient.
        if(inPaint && this.getPaintBottomColor() != 0) {
            topColor = colorBlock[extractByte(this.drawState,16)];
            bottomColor = colorBlock[this.getPaintBottomColor()];
            hasGradient = true;
        } else if(!inPaint && this.getBottomColor() != 0) {
            topColor = colorBlock[extractByte(this.drawState,0)];
            bottomColor = colorBlock[this.getBottomColor()];
            hasGradient = true;
        }

        // A height of at least 2 is required because fillGradient divides by height minus one.
        if(hasGradient && ((short)this.size > 1)) {
            if(borderData == null) {
                this.fillGradient(frameBuffer, this.posX + spriteOriginX, this.posY + spriteOriginY, this.size >> 16, (short)this.size, topColor, bottomColor);

            } else {
                // With a border the gradient is inset by the left, top, right and bottom sizes,
                // though fillGradient still steps over the full component height.
                this.fillGradient(frameBuffer, this.posX + spriteOriginX + borderData[0], this.posY + spriteOriginY + borderData[1], (this.size >> 16) - borderData[0] - borderData[2], (short)this.size - borderData[1] - borderData[3], topColor, bottomColor);
            }
        }
    }

    /**
     * Runs the action only for index 12 while the component overlaps the vertical band between its
     * bounds; otherwise it returns false.
     */
    boolean shouldRepaint(byte index, byte[] data) {
        return(this.getTop() + (short)this.size > this.getTopBound() && this.getTop() < this.getBottomBound()) && index == 12?this.runAction():false;
    }

    final void drawImage(Raster frameBuffer, int x, int y) {
        // On the first draw both images are looked up, starting any fetch, and bit 0x20000 is set
        // so this happens once until readFrom clears it.
        if(!this.imagesRequested()) {
            if(this.animIndex != 0) {
                this.getImages().lookupEntry(this.animIndex);
            }

            if(this.paintImageId != 0) {
                this.getImages().lookupEntry(this.paintImageId);
            }

            this.flags ^= 131072;
        }

        try {
            int activeId = 0;
            // Zero means no image; the clip is then left unchanged.
            if((activeId = getImageId()) != 0) {
                int boxWidth = this.size >> 16;
                int boxHeight = (short)this.size;
                // Clipping to the component box keeps the sprite inside it.
                frameBuffer.setClip(this.posX + x, this.posY + y, boxWidth, boxHeight);
                CacheEntry sprite = null;
                // A null entry means the image is not available yet, and nothing is drawn this
                // time.
                if((sprite = this.getImages().lookupEntry(activeId)) != null) {

                    int alphaLength = sprite.getBufferSize();
                    int imageWidth = sprite.getWidth();
                    int spriteHeight = sprite.getHeight();
                    int scale = 1000;
                    if((this.flags & 2048) != 0) {
                        // Flag 2048 fits the image inside the box keeping its aspect ratio, with
                        // scale in thousandths rounded to nearest. Example: box 50x40, image
                        // 100x100 gives min(500, 400) = 400 and a 40x40 image. The buffered decode
                        // path is used only at scale 1000, and only when a chunk holds a row.
                        scale = Math.min(boxWidth * 1000 / imageWidth, boxHeight * 1000 / spriteHeight);
                        if(scale != 1000) {
                            imageWidth = (imageWidth * scale + 500) / 1000;
                            spriteHeight = (spriteHeight * scale + 500) / 1000;
                        }
                    }
                    int spriteStartX = sprite.getOriginX();
                    if(spriteStartX < 0) {
                        // A negative origin centres the image; a box 50 wide with a 40-wide image
                        // gives offset 5.
                        spriteStartX = (boxWidth - imageWidth) / 2;
                    }

                    int spriteStartY = sprite.getOriginY();
                    if(spriteStartY < 0) {
                        spriteStartY = (boxHeight - spriteHeight) / 2;
                    }

                    // Pixels cut at each edge. Example: sprite top at screen row 8 with clipTop 10
                    // gives topClip 2.
                    int topClip = this.posY + y + spriteStartY < frameBuffer.clipTop? frameBuffer.clipTop - (this.posY + y + spriteStartY):0;
                    int bottomClip = this.posY + y + spriteStartY + spriteHeight > frameBuffer.clipBottom? this.posY + y + spriteStartY + spriteHeight - frameBuffer.clipBottom:0;
                    int visibleHeight = spriteHeight - topClip - bottomClip;
                    int leftClip = this.posX + x + spriteStartX < frameBuffer.clipLeft?frameBuffer.clipLeft - (this.posX + x + spriteStartX):0;
                    int rightClip = frameBuffer.clipRight < this.posX + x + spriteStartX + imageWidth?this.posX + x + spriteStartX + imageWidth - frameBuffer.clipRight:0;
                    int visibleWidth = imageWidth - leftClip - rightClip;
                    if(visibleHeight > 0 && visibleWidth > 0) {
                        byte[] pixelArr = sprite.getData();
                        // Colour data comes first and the alpha stream occupies the last
                        // alphaLength bytes of the data array. A zero alpha length means no
                        // alpha.
                        int alphaStart = sprite.getPayloadSize() - alphaLength;
                        int startX = this.posX + x + spriteStartX + leftClip;
                        int startY = this.posY + y + spriteStartY + topClip;
                        boolean hasAlpha = alphaLength > 0;

                        if(this.getRenderState().bufferedDecode && scale == 1000 && this.getRenderState().decodeBufferSize / imageWidth > 1) {
                            // decode the sprite in chunks of rows into a shared buffer
                            RenderContext renderState;
                            if((renderState = this.getRenderState()).decodeBuffer == null) {
                                // Reports decodeBufferSize << 2, the byte size of the int buffer,
                                // to renderState.memory before creating the buffer once and
                                // sharing it.
                                renderState.memory.allocate(renderState.decodeBufferSize << 2);
                                renderState.decodeBuffer = new int[renderState.decodeBufferSize];
                            }
                            int[] decodeBuf = renderState.decodeBuffer;
                            int rowsDone = 0;
                            int[] alphaState;
                            if(hasAlpha) {
                                alphaState = new int[3];
                                // alphaState holds the alpha stream offset from alphaStart, the
                                // run left and the current alpha. It skips topClip full rows plus
                                // leftClip so it lines up with the first visible pixel.
                                Raster.advanceRle(topClip * imageWidth + leftClip, pixelArr, alphaStart, alphaState);
                            } else {
                                alphaState = null;
                            }

                            int rowCount;
                            for(; rowsDone < visibleHeight; rowsDone += rowCount) {
                                // A chunk holds one fewer row than fit in the buffer, and never
                                // more rows than remain.
                                rowCount = Math.min(visibleHeight - rowsDone, decodeBuf.length / imageWidth - 1);
                                // When decodeRows returns false the chunk is drawn blank, but
                                // rowsDone still moves on.
                                if(this.getRenderState().decodeRows(pixelArr, alphaStart, imageWidth - leftClip, leftClip, topClip + rowsDone, rowCount, decodeBuf)) {
                                    if(hasAlpha) {
                                        // blend the decoded rows using the run-length encoded alpha channel
                                        int rowWidth = imageWidth - leftClip;
                                        int destX = startX;
                                        int destY = startY + rowsDone;
                                        int endX = Math.min(destX + rowWidth, frameBuffer.clipRight);
                                        int endY = Math.min(destY + rowCount, frameBuffer.clipBottom);
                                        // src indexes decodeBuf, whose rows are imageWidth -
                                        // leftClip wide, so clipping moves it by whole rows and
                                        // columns.
                                        int src = 0;
                                        if(destX < frameBuffer.clipLeft) {
                                            src = frameBuffer.clipLeft - destX;
                                            destX = frameBuffer.clipLeft;
                                        }
                                        if(destY < frameBuffer.clipTop) {
                                            src += (frameBuffer.clipTop - destY) * rowWidth;
                                            destY = frameBuffer.clipTop;
                                        }
                                        int dst = destX + frameBuffer.stride * destY;
                                        int cols = endX - destX;
                                        int rows = endY - destY;
                                        int dstSkip = frameBuffer.stride - cols;
                                        int srcSkip = rowWidth - cols;
                                        // The alpha stream covers full image rows, while decodeBuf
                                        // rows start at leftClip. Skipping to the next row
                                        // therefore needs leftClip more alpha entries than source
                                        // entries, and the stream already stands at leftClip of
                                        // each chunk's first row.
                                        int alphaSkip = srcSkip + leftClip;
                                        int[] pixels = frameBuffer.pixels;
                                        int[] scratch = frameBuffer.blendScratch;
                                        if(src > 0) {
                                            // The alpha stream must skip the same pixels that src
                                            // skipped.
                                            Raster.advanceRle(src, pixelArr, alphaStart, alphaState);
                                        }

                                        int pos = alphaState[0] + alphaStart;
                                        int run = alphaState[1];
                                        int alpha = alphaState[2];
                                        while(--rows >= 0) {
                                            int remaining = cols;
                                            while(--remaining >= 0) {
                                                if(run == 0) {
                                                    // A byte is shifted left by 2. If that overflows 8
                                                    // bits, the byte is 64 or more and starts a run: the
                                                    // next byte gives its length, less one for this
                                                    // pixel, and alpha keeps the low six bits. Example:
                                                    // 0x7F gives alpha 0xFC with a run, while 0x20 gives
                                                    // 0x80 for one pixel.
                                                    if(((alpha = (pixelArr[pos++] & 0xff) << 2) & ~0xff) != 0) {
                                                        run = (pixelArr[pos++] & 0xff) - 1;
                                                        alpha &= 0xfc;
                                                    }
                                                } else {
                                                    run--;
                                                }
                                                int color = decodeBuf[src++];
                                                // 252 is treated as fully opaque and zero leaves the
                                                // destination alone; other values blend with the
                                                // colour split into its red-blue and green channels.
                                                if((alpha & 0xfc) == 252) {
                                                    pixels[dst] = color;
                                                } else if((alpha & 0xff) != 0) {
                                                    scratch[0] = color & 0xff00ff;
                                                    scratch[1] = color & 0xff00;
                                                    pixels[dst] = Raster.blend(alpha, scratch[0], scratch[1], pixels[dst]);
                                                }
                                                dst++;
                                            }
                                            dst += dstSkip;
                                            if(srcSkip != 0) {
                                                src += srcSkip;
                                            }
                                            if(alphaSkip != 0) {
                                                // advanceRle works on alphaState, so the local
                                                // cursor is stored, advanced and reloaded.
                                                alphaState[0] = pos - alphaStart;
                                                alphaState[1] = run;
                                                alphaState[2] = alpha;
                                                Raster.advanceRle(alphaSkip, pixelArr, alphaStart, alphaState);
                                                pos = alphaState[0] + alphaStart;
                                                run = alphaState[1];
                                                alpha = alphaState[2];
                                            }
                                        }
                                        // Saved so the next chunk continues the alpha stream where
                                        // this one stopped.
                                        alphaState[0] = pos - alphaStart;
                                        alphaState[1] = run;
                                        alphaState[2] = alpha;
                                    } else {
                                        // Without alpha the decoded rows are copied straight into
                                        // the raster.
                                        frameBuffer.drawPixels(startX, startY + rowsDone, decodeBuf, 0, imageWidth - leftClip, rowCount, false);
                                    }
                                }
                            }
                            // The buffered path has drawn everything, so drawSprite below is
                            // skipped.
                            return;
                        }

                        // Every other case, including any scale other than 1000, goes to the
                        // render context with the clip amounts and scale.
                        this.getRenderState().drawSprite(pixelArr, startX, startY, topClip, bottomClip, leftClip, rightClip, hasAlpha, alphaStart, frameBuffer, scale);
                    }
                }
            }

            return;
        } catch (Exception ex) {
            this.getLogger().log((short)79, null, ex);
            return;
        }
    }
    
    final boolean isInPaint() {
        // The 0x10000 bit alone puts the component in paint state.
        if (this.isChanged()) {
            return true;
        } else {
            if (!this.isVisible()) {
                ComponentContainer mid;
                // Finds the nearest ancestor with bit 1 set, or null when there is none.
                for (mid = this.parent; mid != null && !mid.isVisible(); mid = mid.parent) {
                }

                // Rules out a visible ancestor whose own parent has no parent; a root ancestor or
                // a deeper one is accepted.
                if (mid == null || (mid.parent == null || mid.parent.parent != null)) {
                    // Paint state is inherited only from an ancestor that is in paint itself and
                    // has no first focus.
                    if (mid != null && mid.isChanged() && mid.getFirstFocus() == null) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private int getImageId() {
        // In paint state paintImageId replaces animIndex only when it is non-zero.
        if (this.isInPaint() && this.paintImageId != 0) {
            return this.paintImageId;
        } else {
            return this.animIndex;
        }
    }
    
    void onStateChange(final int stateId) {
        // Invalidates only when the changed image is the one shown now, which depends on paint
        // state.
        if(stateId == this.getImageId()) {
            this.notifyParent();
        }
    }
    
    void setVisible(boolean visible) {
        // Sets the 0x10000 bit that isChanged reads, not bit 1 that isVisible reads.
        this.setFlag(visible);
    }
    
    void setVisibleForced(boolean visible, boolean force) {
        // force has no effect here; this behaves like setVisible.
        this.setFlag(visible);
    }
    
    private void setFlag(boolean flagValue) {
        // Nothing happens unless the bit actually changes. On a change the parent region is always
        // invalidated, and triggerAction runs only when the bit turns on and extraFlags is
        // non-zero.
        if(flagValue != this.isChanged()) {
            this.flags ^= 65536;
            if (flagValue && this.extraFlags != 0) {
                if (this.parent != null) {
                    this.parent.triggerAction(this.extraFlags);
                }
            }
    
            this.notifyParent();
        }
    }


    private void fillGradient( Raster frameBuffer, int spriteX, int spriteY, int boxWidth, int boxHeight, int startColor, int endColor) {
        int top = Math.max(frameBuffer.clipTop, spriteY);
        int left = Math.max(frameBuffer.clipLeft, spriteX);
        int right = Math.min(frameBuffer.clipRight, spriteX + boxWidth);
        int bottom = Math.min(frameBuffer.clipBottom, spriteY + boxHeight);
        int height = bottom - top;
        int width = right - left;
        int currentY = top;

        // Steps come from the full component height, not boxHeight, so a border inset leaves the
        // colour scale unchanged.
        int steps = (short) this.size;
        int startA = startColor >>> 24;
        int startR = startColor >>> 16 & 255;
        int startG = startColor >>> 8 & 255;
        int startB = startColor & 255;
        int endA = endColor >>> 24;
        int endR = endColor >>> 16 & 255;
        int endG = endColor >>> 8 & 255;
        int endB = endColor & 255;
        // per-row steps in 8.8 fixed point
        int stepA = (endA - startA << 8) / (steps - 1);
        int stepR = (endR - startR << 8) / (steps - 1);
        int stepG = (endG - startG << 8) / (steps - 1);
        int stepB = (endB - startB << 8) / (steps - 1);
        int alpha = startA << 8;
        int red = startR << 8;
        int green = startG << 8;
        int blue = startB << 8;
        int skipped;
        // Rows above clipTop are passed over by advancing the colours as if they had been drawn.
        if((skipped = frameBuffer.clipTop - spriteY) > 0) {
            alpha += skipped * stepA;
            red += skipped * stepR;
            green += skipped * stepG;
            blue += skipped * stepB;
        }

        int rows;
        int color;
        for(rows = height; --rows >= 0; blue += stepB) {

           //write pixelgradient
            color = alpha << 16 & -16777216 | red << 8 & 16711680 | green & 0xff00 | blue >>> 8;
            frameBuffer.fillRow(left, currentY++, width, color);
            alpha += stepA;
            red += stepR;
            green += stepG;
        }

    }

    private boolean imagesRequested() {
        // Bit 0x20000 records that drawImage has already looked up both images.
        return (this.flags & 131072) == 131072;
    }

    // Replaces the 16 bits of bits starting at shift with s
    private static int setShortBits(int bits, short s, int shift) {
        // Example: bits 0x12345678, s 0xABCD and shift 16 give 0xABCD5678; masking s keeps its
        // sign from spilling into other bits.
        return bits & ~(65535 << shift) | (s & 0xffff) << shift;
    }


    
}
