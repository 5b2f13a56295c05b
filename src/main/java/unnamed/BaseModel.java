/*
 * Abstract serializable entity base; its nested abstract Wrapper subtype carries a public
 * EntityData field.
 */
package unnamed;

import java.io.Serializable;

public abstract class BaseModel
        extends AbstractEntity
        implements Serializable {
    public static abstract class  Wrapper extends BaseModel {
        public EntityData data;
    }
}
