/**
 * Read accessors for a room's name, owner, counts, limits, images, coordinates, flags, key and
 * stamp, plus one setter, setFlag; it also extends CommandTarget.
 */
public interface RoomInfo extends CommandTarget
{
    public String getName();

    public void setFlag(boolean val);

    public boolean isEnabled();

    public int getCount();

    public boolean isOpen();

    public boolean isLocked();

    public boolean isHidden();

    public String getOwner();

    public PixelImage getImage();

    public int getTimeout();

    public PixelImage getSecondary();

    public String getLabel();

    public int getLimit();

    public int getY();

    public int getX();

    public int getX2();

    public int getY2();

    public boolean isActive();

    public ContactListItem getDetail();

    public boolean isVisible();

    public boolean isReady();

    public String getKey();

    public long getStamp();

    public int getSize();
}
