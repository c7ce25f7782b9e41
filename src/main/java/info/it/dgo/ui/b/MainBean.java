package info.it.dgo.ui.b;

/**
 * One row of the home list: index is the row's view type (1 = header with banner and category
 * bar, else products) and object its payload (List<NavCat> or List<AnchProd>).
 */
public class MainBean {
    private int index;
    private Object object;

    public MainBean(int index, Object object) {
        this.index = index;
        this.object = object;
    }

    public int getIndex() {
        return index;
    }

    public Object getObject() {
        return object;
    }
}
