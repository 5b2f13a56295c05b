package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.UUID;

/**
 * What every SAR object has: an id (a new random UUID unless given, e.g. by the server), a name
 * and a description.
 */
public abstract class SarItem implements Serializable {
    // Exposed: the search is written to its KMZ as JSON of exposed fields only.
    @Expose
    private final String id;
    @Expose
    private String name;
    @Expose
    private String description;

    public SarItem(String name, String description) {
        this(UUID.randomUUID().toString(), name, description);
    }

    public SarItem(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
