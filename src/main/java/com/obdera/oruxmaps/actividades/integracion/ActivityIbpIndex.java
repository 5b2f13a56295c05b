package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

import unnamed.IbpInfo;
import unnamed.JsonResponseParser;
import unnamed.ServiceUrls;

/**
 * Asks the IBP index service (ServiceUrls "ibpindex") to analyse the track's GPX file; its JSON
 * answer, read by JsonResponseParser, returns as the track's IBP data (ibpdata).
 */
public class ActivityIbpIndex extends TrackUploadActivity {

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        IbpInfo info = new JsonResponseParser().parse(postFile(ServiceUrls.get("ibpindex", "https://www.ibpindex.com/api/"), null, new HashMap<>(), "file", gpx));
        if (info.result == null) throw new Exception(info.data);
        return new Intent().putExtra("ibpdata", info);
    }
}
