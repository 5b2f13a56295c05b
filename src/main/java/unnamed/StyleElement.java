package unnamed;

/** An element of a dashboard widget's style, held by WidgetStyle. */
public class StyleElement {
}
