package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart data of one track: which track (trk) and which graphs (typeId, a bit mask; negative
 * when x is time instead of distance) it was built for, so it can be reused for the same track
 * and graphs. The position cursor set can be taken out to be drawn again elsewhere.
 */
public class LineChartData extends LineData {
    public final Track trk;
    public final int typeId;
    public final int type;
    public ChartMarker positionMarker;

    public LineChartData(Track trk, int typeId) {
        this(trk, typeId, new ArrayList<>());
    }

    public LineChartData(Track trk, int typeId, List<ChartMarker> dataSets) {
        super(dataSets);
        this.trk = trk;
        this.typeId = typeId;
        this.type = Math.abs(typeId);
    }

    public ChartMarker findMarker(String label, boolean ignoreCase) {
        return getDataSetByLabel(label, ignoreCase);
    }

    public void removeMarker(ChartMarker marker) {
        dataSets.remove(marker);
        if (marker == positionMarker) positionMarker = null;
    }

    /**
     * Takes the given position cursor out of the sets; a new cursor is added after the data.
     */
    public void setPositionMarker(ChartMarker marker) {
        dataSets.remove(marker);
        positionMarker = marker;
    }
}
