/*
 * Single shared text tag named "News:Image".
 */
package unnamed;

public final class NewsImageType extends TextTag {

    public static final NewsImageType INSTANCE = new NewsImageType();

    public NewsImageType() {
        super("News:Image", null);
    }
}
