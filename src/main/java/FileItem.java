/**
 * A CheckItem that also keeps a path; its constructor overwrites the inherited label with the
 * extra argument after calling super.
 */
public class FileItem extends CheckItem
{
    private String path;
    private final PathMenu owner;

    public FileItem(PathMenu owner, String label, int type, ItemListener listener, String path, String extra)
    {
        super(label, type, false, listener);

        this.owner = owner;

        this.label = extra;
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
