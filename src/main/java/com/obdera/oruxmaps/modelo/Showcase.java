/*
 * Plain data record for one promoted web page, with its date, SDK and app-version windows and its
 * limits on show count and delays.
 */
package com.obdera.oruxmaps.modelo;

import java.util.Date;
import java.util.List;

public class Showcase {
    public String id;
    public String url;
    public double version;
    public Date releaseDate;
    public Date fromDate;
    public Date toDate;
    public int fromSDK;
    /**
     * Upper bounds default to Integer.MAX_VALUE, so an unset bound accepts any higher value.
     */
    public int toSDK = Integer.MAX_VALUE;
    public int fromAppVersion;
    public int toAppVersion = Integer.MAX_VALUE;
    public int repeatDelayInDays;
    public int startDelayInDays;
    public int maxShows;
    public boolean repeat;
    public String title;
    public List<Url> urls;
}
