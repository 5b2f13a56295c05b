/*
 * Decides whether a map node or way matches a rendering rule. It checks the zoom range, the
 * element type and, for ways, the way type, then looks for one attribute that both the key and the
 * value matcher accept. Both match methods run the inherited zoom and type checks first and scan
 * the attribute list only when those pass.
 */
package unnamed;

import java.util.List;

public class ElementFilter extends RenderRule {

    public final AttributeMatcher keyFilter;
    public final AttributeMatcher valueFilter;

    public ElementFilter(RuleBuilder tfm, AttributeMatcher kF, AttributeMatcher vF){
        super(tfm);
        keyFilter = kF;
        valueFilter = vF;
    }

    @Override
    public boolean matchesNode(final List keysValues, final byte zoomLevel) {
        return zoomMin <= zoomLevel && zoomMax >= zoomLevel
                && elementMatcher.matches(ElementType.NODE)
                && validate(keysValues);
    }

    @Override
    public boolean matchesWay(final List keysValues, final byte zoomLevel, final WayType wayType) {
        return zoomMin <= zoomLevel && zoomMax >= zoomLevel
                && elementMatcher.matches(ElementType.WAY)
                && this.closedMatcher.matches(wayType)
                && validate(keysValues);
    }


    /**
     * Returns true at the first attribute that both matchers accept, so an empty list gives false.
     * Every list element must be an Attribute or the cast throws.
     */
    public final boolean validate(List keysValues){
        int count = keysValues.size();
        boolean errorsFinded = false;
        for(int elem = 0; elem<count; elem++){
            Attribute currentKeyValue = (Attribute) keysValues.get(elem);
            if (keyFilter.matches(currentKeyValue) && valueFilter.matches(currentKeyValue)){
                errorsFinded = true;
                break;
            }
        }
        return errorsFinded;
    }
}
