/*
 * Gathers the trackspots of one track and updates summaries as each spot is added: mean m0 and m2,
 * a mean link vector, and the first and last slice touched. Only addParticle updates these, so
 * spots put straight into the public list are not counted in them.
 */
package fntd.core.tracking;

import java.util.ArrayList;

public class FNTDtrack {
    public ArrayList<FNTDtrackSpot> trackSpots;
    /**
     * These starting values make the first added spot set both slice bounds.
     */
    public int firstSlice = Integer.MAX_VALUE;
    public int lastSlice = -1;
    public double lx = 0;
    public double ly = 0;
    public double m0 = 0;
    public double m2 = 0;
    int trackNo;

    public FNTDtrack(int trackNo) {
        trackSpots = new ArrayList<>();
        this.trackNo = trackNo;
    }

    public void addParticle(FNTDtrackSpot p) {
        trackSpots.add(p);

        // Compute new running averages of m0/m2 for track
        m0 = (m0 * (trackSpots.size() - 1) + p.m0) / trackSpots.size();
        m2 = (m2 * (trackSpots.size() - 1) + p.m2) / trackSpots.size();
        
        // Compute new link vector for track
        if( trackSpots.size() == 1 ) {
            lx = 0.0 ;
            ly = 0.0;
        } else {
            lx = ( lx * (trackSpots.size()-2) + p.lx )/( trackSpots.size()-1 );
            ly = ( ly * (trackSpots.size()-2) + p.ly )/( trackSpots.size()-1 );
        }

        if (p.sliceIdx > lastSlice) {
            lastSlice = p.sliceIdx;
        }

        if (p.sliceIdx < firstSlice) {
            firstSlice = p.sliceIdx;
        }

    }

    /**
     * Counts the slices spanned, gaps included; slices 3 to 7 give 5.
     */
    public int getNoSlices() {
        if (getNoTrackspots()>0) {
            return lastSlice - firstSlice + 1;
        } else {
            return 0;
        }
    }

    public int getNoTrackspots() {
        return trackSpots.size();
    }

    /**
     * An empty track counts as valid.
     */
    public boolean isValidTrack() {
        boolean res = true;
        for (FNTDtrackSpot p : trackSpots) {
            res = res && p.isInValidTrack();
        }
        return res;
    }

    public boolean allBelowCriticalDistance() {
        boolean res = true;
        for (FNTDtrackSpot p : trackSpots) {
            res = res && (p.belowCriticalDistance == FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES);
        }
        return res;
    }

    public int getTrackNo() {
        return trackNo;
    }

}
