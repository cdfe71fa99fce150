package fntd.core.tracking;

import fntd.core.options.LinkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Links the trackspots of one channel and frame, slice after slice, into tracks.
 *
 * A link goes from a trackspot to one in the next linkRange slices whose x/y distance is at most
 * maxDisplacement_px. Its cost is the distance of the new trackspot from where the track so far
 * points: the last trackspot moved by the track's mean link vector per slice times the number of
 * slices (for the first link of a track this is the plain distance). Per target slice, links from
 * the nearest slice are made first, each time the cheapest links first.
 */
public class KouwenbergLinker {

    /**
     * @param trackspots the trackspots of one channel and frame by slice
     */
    public void linkParticles(ArrayList<FNTDtrackSpot>[] trackspots, LinkerOptions lo) {
        // the first trackspot of track no i+1
        ArrayList<FNTDtrackSpot> firstTrackspots = new ArrayList<>();
        for (ArrayList<FNTDtrackSpot> slice : trackspots) {
            for (FNTDtrackSpot p : slice) p.toDefault();
        }
        for (int t = 1; t < trackspots.length; t++) {
            for (int d = 1; d <= lo.linkRange && d <= t; d++) {
                ArrayList<Link> links = new ArrayList<>();
                for (FNTDtrackSpot a : trackspots[t - d]) {
                    if (a.nextTrackSpotNo >= 0) continue;
                    for (FNTDtrackSpot b : trackspots[t]) {
                        if (b.prevTrackSpotNo >= 0 || a.distance(b) > lo.maxDisplacement_px) continue;
                        links.add(new Link(a, b, distance(b, a.iX + d * a.lxh, a.iY + d * a.lyh)));
                    }
                }
                Collections.sort(links, Link.BY_COST);
                for (Link l : links) {
                    if (l.a.nextTrackSpotNo >= 0 || l.b.prevTrackSpotNo >= 0) continue;
                    if (l.a.trackNo == FNTDtrackSpot.NO_TRACK_ASSIGNED) {
                        firstTrackspots.add(l.a);
                        l.a.trackNo = firstTrackspots.size();
                    }
                    connect(l);
                    // mean link vector per slice of the track up to b
                    FNTDtrackSpot first = firstTrackspots.get(l.b.trackNo - 1);
                    l.b.lxh = (l.b.iX - first.iX) / (l.b.sliceIdx - first.sliceIdx);
                    l.b.lyh = (l.b.iY - first.iY) / (l.b.sliceIdx - first.sliceIdx);
                }
            }
        }
    }

    /**
     * Joins tracks that end with tracks that start up to 2*linkRange slices later, where the start
     * lies within maxDisplacement_px of the end moved along the ending track's mean link vector;
     * the cheapest joins first. The joined track takes the number of the ending one.
     *
     * @param tracks the tracks of the channel and frame
     * @param trackspots the trackspots of the same channel and frame by slice
     */
    public static void reLinkTrajectories(ArrayList<FNTDtrack> tracks, ArrayList<FNTDtrackSpot>[] trackspots, LinkerOptions lo) {
        ArrayList<Link> links = new ArrayList<>();
        for (FNTDtrack ending : tracks) {
            FNTDtrackSpot first = ending.trackSpots.get(0);
            FNTDtrackSpot a = ending.trackSpots.get(ending.trackSpots.size() - 1);
            int span = a.sliceIdx - first.sliceIdx;
            float vx = (span > 0) ? (a.iX - first.iX) / span : 0;
            float vy = (span > 0) ? (a.iY - first.iY) / span : 0;
            for (FNTDtrack starting : tracks) {
                FNTDtrackSpot b = starting.trackSpots.get(0);
                int d = b.sliceIdx - a.sliceIdx;
                if (d < 1 || d > 2 * lo.linkRange) continue;
                float cost = distance(b, a.iX + d * vx, a.iY + d * vy);
                if (cost <= lo.maxDisplacement_px) links.add(new Link(a, b, cost));
            }
        }
        Collections.sort(links, Link.BY_COST);
        for (Link l : links) {
            if (l.a.nextTrackSpotNo >= 0 || l.b.prevTrackSpotNo >= 0) continue;
            int oldTrackNo = l.b.trackNo;
            for (ArrayList<FNTDtrackSpot> slice : trackspots) {
                for (FNTDtrackSpot p : slice) {
                    if (p.trackNo == oldTrackNo) p.trackNo = l.a.trackNo;
                }
            }
            connect(l);
        }
    }

    private static void connect(Link l) {
        int d = l.b.sliceIdx - l.a.sliceIdx;
        l.b.trackNo = l.a.trackNo;
        l.a.nextTrackSpotSliceIdx = l.b.sliceIdx;
        l.a.nextTrackSpotNo = l.b.trackSpotIdx;
        l.b.prevTrackSpotSliceIdx = l.a.sliceIdx;
        l.b.prevTrackSpotNo = l.a.trackSpotIdx;
        l.b.lx = (l.b.iX - l.a.iX) / d;
        l.b.ly = (l.b.iY - l.a.iY) / d;
        l.b.cost = l.cost;
    }

    private static float distance(FNTDtrackSpot p, double x, double y) {
        return (float) Math.sqrt((p.iX - x) * (p.iX - x) + (p.iY - y) * (p.iY - y));
    }

    /** A possible link from a to b. */
    private static class Link {
        static final Comparator<Link> BY_COST = new Comparator<Link>() {
            @Override
            public int compare(Link l1, Link l2) {
                return Float.compare(l1.cost, l2.cost);
            }
        };
        final FNTDtrackSpot a, b;
        final float cost;

        Link(FNTDtrackSpot a, FNTDtrackSpot b, float cost) {
            this.a = a;
            this.b = b;
            this.cost = cost;
        }
    }
}
