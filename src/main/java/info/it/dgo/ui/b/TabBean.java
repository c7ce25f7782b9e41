package info.it.dgo.ui.b;

/**
 * One platform tab: its icon drawable and whether it is the selected one.
 */
public class TabBean {
    private int image;//图标资源ID
    private boolean select;//是否选中

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
