/*
 * Represents a search team with a phone, the colour used to draw its path, and an avatar picture
 * reference.
 */
package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;
import com.obdera.oruxmaps.Aplicacion;

import java.io.Serializable;

public class SarTeam extends SarItem implements Serializable {

    @Expose
    private String phone;
    /**
     * Starts from the application-wide default colour, read from the configuration when the object
     * is built.
     */
    @Expose
    private int pathColor= Aplicacion.instance.config.defaultPathColor;
    private String avatar;

    public SarTeam(String id, String name, String description) {
        super(id, name, description);
    }


    public SarTeam(String name, String description) {
        super("",name, description);
    }

    public String getAvatar() {
        return avatar;
    }

    public int getPathColor() {
        return pathColor;
    }

    public String getPhone() {
        return phone;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPathColor(int pathColor) {
        // Zero is treated as unset: setPathColor(0) stores the configured default instead, while
        // any other value is kept as given.
        this.pathColor = (pathColor == 0) ? Aplicacion.instance.config.defaultPathColor : pathColor;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
