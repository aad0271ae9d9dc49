import java.util.Hashtable;

public class PathMenu extends ListScreen2 implements ItemListener
{
    public final static char separator = "\u001f".charAt(0);
    protected final static Hashtable registry = new Hashtable();
    private String defaultText;
    private boolean firstShow;
    private final Hashtable stateCache;
    protected boolean loaded;
    private String rootPath;
    protected String currentPath;

    public PathMenu(String title, String rootPath, String key, ListScreen2 parent)
    {
        super(title);

        this.stateCache = new Hashtable();
        this.firstShow = true;
        this.rootPath = separator + rootPath;

        setPath(this.rootPath);

        registry.put(separator + key, this);
        setParentScreen(parent);
    }

    public static PathMenu lookup(String key)
    {
        return (PathMenu) registry.get(key);
    }

    public static void clearRegistry()
    {
        registry.clear();
    }

    protected void setPath(String path)
    {
        currentPath = path;
    }

    protected final PathState getState()
    {
        return (PathState) stateCache.get(currentPath);
    }

    public void setTitle2(String title)
    {
        if (loaded)
        {
            PathState.setTitle(getState(), title);
        }

        addTextLines(title);
    }

    public void setDefaultText(String text)
    {
        if (loaded)
        {
            PathState.setDefaultText(getState(), text);
        }

        defaultText = text;
    }

    public void addItem(String text, String path, int type)
    {
        CheckItem item = new CheckItem(text, type, false, this);

        if (path == null)
        {
            item.setLabel2(defaultText);
        }
        else
        {
            item.setLabel2(path);
        }

        addItem(item);
        addElement2(item);
    }

    /**
     * Shows one entry; subclasses may show another item in its place.
     */
    public void addItem(ListItem item)
    {
        appendItem(item);
    }

    protected final void addElement2(ListItem item)
    {
        if (!loaded)
        {
            return;
        }

        PathState.getElements(getState()).addElement(item);
    }

    public final void addFileItem(String text, String label, String path, int type)
    {
        int fileType = StringUtil.mapFileType(type);
        String fullPath = path + "\u0001" + currentPath + separator + text;
        FileItem fileItem = new FileItem(this, text, fileType, this, fullPath, label == null ? defaultText : label);

        addElement2(fileItem);
        addItem(fileItem);
    }

    /**
     * The server's answer to a file request: the loading state ends and the text is shown in the
     * emptied list.
     */
    public void setResult(String text)
    {
        setLoading(false);
        setTextContent(text);
    }

    public void saveState()
    {
        PathState.setRestored(getState(), true);
        setLoading(false);
    }

    public final void refresh()
    {
        clear();
        restoreState();
    }

    public final void navigateTo(String path)
    {
        rootPath = path;

        stateCache.remove(currentPath);
        setPath(path);
        restoreState();
    }

    private void restoreState()
    {
        setLoading(true);

        PathState state = getState();

        if (state == null)
        {
            loaded = true;
            state = new PathState(this, null);
            stateCache.put(currentPath, state);
            ServerConnection.getInstance().sendGcs(currentPath);
        }
        else if (PathState.isRestored(state))
        {
            loaded = false;
            clear();
            setTitle2(PathState.getTitle(state));
            setDefaultText(PathState.getDefaultText(state));

            for (int i = 0; i < PathState.getElements(state).size(); i++)
            {
                appendItem((ListItem) PathState.getElements(state).elementAt(i));
            }

            if (PathState.getFocusedIndex(state) != -1)
            {
                setFocusedItem(PathState.getFocusedIndex(state));
            }

            saveState();
        }
    }

    protected final void onShow()
    {
        super.onShow();

        if (firstShow)
        {
            firstShow = false;

            restoreState();
        }
        else if (getState() == null)
        {
            loaded = true;
            ServerConnection.getInstance().sendGcs(currentPath);
        }
    }

    public void onItemAction(ListItem item)
    {
        PathState state = getState();

        if (state != null)
        {
            PathState.setFocusedIndex(state, focusIndex);
        }

        if (item instanceof FileItem)
        {
            onFileSelected((FileItem) item);
        }
        else
        {
            setPath(currentPath + separator + item.getText());
            refresh();
        }
    }

    protected void onFileSelected(FileItem fileItem)
    {
        clear();
        setLoading(true);

        String fileName = fileItem.getPath();

        ServerConnection.getInstance().sendRawA(fileName);
    }

    public final void goBack()
    {
        if (currentPath.equals(rootPath))
        {
            super.goBack();
        }
        else
        {
            setPath(currentPath.substring(0, currentPath.lastIndexOf(separator)));
            refresh();
        }
    }
}
