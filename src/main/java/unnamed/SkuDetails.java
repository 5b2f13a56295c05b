package unnamed;

/**
 * One row of the purchase screen: a product (type 1 subscription, 2 one-off) or a section
 * header (type 0).
 */
public class SkuDetails {
    public final String sku;
    public final String title;
    public final int type;

    public SkuDetails(String sku, String title, int type) {
        this.sku = sku;
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
