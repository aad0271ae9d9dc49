/**
 * An immutable pair of a string and a ValueCallback, both final and set once in the constructor.
 */
public class DataHolder
{
    private final String data;
    private final ValueCallback info;

    public DataHolder(String data, ValueCallback info)
    {
        this.data = data;
        this.info = info;
    }

    public String getData()
    {
        return data;
    }

    public ValueCallback getInfo()
    {
        return info;
    }
}
