package reader.state;

/**
 * One entry of the reader's font list: its id and the name shown to the user.
 */
public class FontFamilyItem {
    /**
     * The low four bits name the family; 0x10 marks the light and 0x20 the bold variant.
     */
    private final int id;
    private final String name;

    public FontFamilyItem(int id, String name, String path) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * The id with its weight bits, as ControlBarHolder splits it.
     */
    public int getStyle() {
        return id;
    }

    public String getName() {
        return name;
    }
}
