package unnamed;

public class PurchaseLoader {
}
