public final class ExpiringImage {
    private PixelImage image;
    private long timestamp;
    private long sequence;

    /**
     * Square image avatarSize pixels on a side, filled with the text colour. The decoded image is
     * drawn at (1,1), so a smaller picture gets a coloured border.
     */
    public ExpiringImage(byte[] data, long sequence) {
        this.sequence = sequence;
        this.timestamp = System.currentTimeMillis();
        this.image = AppServices.createBlankImage(ThemeManager.avatarSize, ThemeManager.avatarSize);
        Painter painter = this.image.getPainter();
        painter.setColor(ThemeManager.getTextColorCopy());
        painter.fillRect(0, 0, ThemeManager.avatarSize, ThemeManager.avatarSize);
        painter.drawImage(AppServices.decodeImage(data), 1, 1, 0);
    }

    public void resetTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isFresh() {
        // Fresh for 600000 ms (10 minutes) after creation or the last resetTimestamp.
        return this.timestamp + 600000L > System.currentTimeMillis();
    }

    public PixelImage getImage() {
        return this.image;
    }

    public long getSequence() {
        return this.sequence;
    }
}
