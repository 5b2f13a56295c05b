/*
 * Abstract base for a stored record with an id, a version, an owner, a creation instant and a tag
 * map, plus hidden, expired and deleted flags that have setters. The getters serve the Entity
 * interface, and the flags drive isValid, isFlagged and isTransient.
 */
package unnamed;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public abstract class VersionedRecord implements Entity, Serializable {
    public boolean hidden;
    public boolean expired;
    public int version;
    public Instant createdAt;
    public TagMap attributes;
    public boolean deleted;
    public long id;
    public Owner owner;

    /**
     * A null tags map becomes an empty TagMap, so attributes is never null after construction.
     */
    public VersionedRecord(long id, int version, Map tags, Owner owner, Instant createdAt) {
        this.id = id;
        this.version = version;
        this.owner = owner;
        TagMap map;
        if (tags != null) {
            map = new TagMap(tags);
        } else {
            map = new TagMap(new HashMap<>(0));
        }

        this.attributes = map;
        this.createdAt = createdAt;
    }

    /**
     * True whenever hidden is set; otherwise true only when the attribute map exists and reports a
     * modification.
     */
    @Override
    public boolean isValid() {
        if (!this.hidden) {
            ModificationTrackingMap attributes = this.attributes;
            if (attributes == null || !attributes.isModified()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isFlagged() {
        return this.expired;
    }

    @Override
    public Map getAttributes() {
        return this.attributes;
    }

    @Override
    public Instant getTimestamp() {
        return this.createdAt;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public Owner getOwner() {
        return this.owner;
    }

    /**
     * Either a negative id or the deleted flag marks the record as transient.
     */
    @Override
    public boolean isTransient() {
        return this.id < 0L || this.deleted;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
