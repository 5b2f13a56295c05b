/*
 * Reads the own and total counts of the held value through the count fields its source supplies;
 * toString keeps the parent's text.
 */
package unnamed;

public abstract class AbstractCountable extends AbstractValueHolder implements DatumHolder {
    public int getOwnCount() {
        return getSource().ownCountField().get(getValue());
    }

    public int getTotalCount() {
        return getSource().totalCountField().get(getValue());
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
