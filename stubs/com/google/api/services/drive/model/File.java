// Stand-in for the Google Drive API v3 client (com.google.api.services.drive): file metadata.
package com.google.api.services.drive.model;

import java.util.List;

public class File {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;

    /**
     * This stub lacks the real setId, so id stays null.
     */
    public String getId() {
        return id;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }
}
