package unnamed;

/**
 * The chart value the user touched: its data set and place in that set, and where it is.
 */
public class Highlight {
    public final float x, y;
    public final int dataSetIndex, dataIndex;

    public Highlight(float x, float y, int dataSetIndex, int dataIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
        this.dataIndex = dataIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
