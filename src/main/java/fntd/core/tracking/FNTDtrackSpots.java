/*
 * Stores trackspots in a channel × frame × slice grid of lists, filled either from detected
 * particles or by rebuilding each trackspot, including its links, from a results table whose
 * 1-based numbers become 0-based indices. The count methods walk the grid; getTracks groups the
 * trackspots of one channel and frame by trackNo into FNTDtrack objects in ascending number order.
 * findFilteredTracks uses those groups and writes belowCriticalDistance and filteredTrack back
 * onto every trackspot, so it needs the track numbers set first.
 */
package fntd.core.tracking;

import fntd.core.options.FNTDoptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

/**
 * All trackspots of an image by channel, frame and slice.
 */
public class FNTDtrackSpots implements Serializable {

    /**
     * Indexed [channel][frame][slice]; in the particle constructor a trackspot's position in its
     * slice list equals the number given by setIndex.
     */
    public ArrayList<FNTDtrackSpot>[][][] trackspots;
    private int nChannels = 0;
    private int nFrames = 0;
    private int nSlices = 0;

    @SuppressWarnings("unchecked")
    public FNTDtrackSpots() {
        trackspots = new ArrayList[0][0][0];
    }

    /**
     * @param myFrames the detected particles by channel, frame and slice
     */
    public FNTDtrackSpots(MyFrame[][][] myFrames, FNTDoptions options) {
        // Sizes come from the first channel and frame, so myFrames must hold at least one of each
        // and be equally sized throughout.
        this(myFrames.length, myFrames[0].length, myFrames[0][0].length);
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    for (Particle p : myFrames[c][f][s].getParticles()) {
                        FNTDtrackSpot ts = new FNTDtrackSpot(p);
                        // The number is the list size before the add: the first particle of a
                        // slice gets 0, the second 1.
                        ts.setIndex(c, f, s, trackspots[c][f][s].size());
                        trackspots[c][f][s].add(ts);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the trackspots with their linking information from a raw trackspot table.
     */
    public FNTDtrackSpots(TrackspotResults results) {
        this(results.getNChannels(), results.getNFrames(), results.getNSlices());
        double[][] r = results.getProperties();
        // The table is column-major, r[property][row], so the row count is the length of any
        // column.
        for (int i = 0; i < r[0].length; i++) {
            // Table numbers are 1-based: CHANNEL_NO 1 becomes index 0.
            int c = (int) r[TrackspotResults.CHANNEL_NO][i] - 1;
            int f = (int) r[TrackspotResults.FRAME_NO][i] - 1;
            int s = (int) r[TrackspotResults.SLICE_NO][i] - 1;
            FNTDtrackSpot ts = new FNTDtrackSpot(c, f, s, (int) r[TrackspotResults.TRACKSPOT_NO][i] - 1,
                    (int) r[TrackspotResults.TRACK_NO][i], (int) r[TrackspotResults.BELOW_CRIT_DIST][i],
                    (int) r[TrackspotResults.FILTERED_TRACK][i], r[TrackspotResults.X_PX][i], r[TrackspotResults.Y_PX][i],
                    r[TrackspotResults.LX_PX][i], r[TrackspotResults.LY_PX][i], r[TrackspotResults.M0][i],
                    r[TrackspotResults.M1][i], r[TrackspotResults.M2][i], r[TrackspotResults.M3][i],
                    r[TrackspotResults.M4][i], r[TrackspotResults.NON_PARTICLE_SCORE][i]);
            ts.cost = (float) r[TrackspotResults.LINK_COST][i];
            // Link numbers are also 1-based; a stored 0 becomes -1.
            ts.prevTrackSpotSliceIdx = (int) r[TrackspotResults.PREV_SLICE_NO][i] - 1;
            ts.prevTrackSpotNo = (int) r[TrackspotResults.PREV_TRACKSPOT_NO][i] - 1;
            ts.nextTrackSpotSliceIdx = (int) r[TrackspotResults.NEXT_SLICE_NO][i] - 1;
            ts.nextTrackSpotNo = (int) r[TrackspotResults.NEXT_TRACKSPOT_NO][i] - 1;
            // Trackspots are appended in row order, so position matches trackspot number only when
            // the table lists them in that order.
            trackspots[c][f][s].add(ts);
        }
    }

    @SuppressWarnings("unchecked")
    private FNTDtrackSpots(int nChannels, int nFrames, int nSlices) {
        this.nChannels = nChannels;
        this.nFrames = nFrames;
        this.nSlices = nSlices;
        // Every cell gets its own empty list, so add and the loops never meet null.
        trackspots = new ArrayList[nChannels][nFrames][nSlices];
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    trackspots[c][f][s] = new ArrayList<>();
                }
            }
        }
    }

    public int getNChannels() {
        return nChannels;
    }

    public int getNFrames() {
        return nFrames;
    }

    public int getNSlices() {
        return nSlices;
    }

    public int getNTrackSpots() {
        int n = 0;
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    n += trackspots[c][f][s].size();
                }
            }
        }
        return n;
    }

    /** Number of tracks over all channels and frames. */
    public int getNTracks() {
        // Tracks are counted per channel and frame, so equal numbers in different frames count
        // separately.
        int n = 0;
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                n += getNTracks(c, f);
            }
        }
        return n;
    }

    public int getNTracks(int channelIdx, int frameIdx) {
        // A set counts each track once, even across slices: track 5 in three slices adds 1.
        HashSet<Integer> trackNos = new HashSet<>();
        for (ArrayList<FNTDtrackSpot> slice : trackspots[channelIdx][frameIdx]) {
            for (FNTDtrackSpot p : slice) {
                if (p.trackNo != FNTDtrackSpot.NO_TRACK_ASSIGNED) trackNos.add(p.trackNo);
            }
        }
        return trackNos.size();
    }

    /** The tracks of a channel and frame in the order of their numbers. */
    public ArrayList<FNTDtrack> getTracks(int channelIdx, int frameIdx) {
        // TreeMap keeps keys sorted, which gives the ascending order of the result.
        TreeMap<Integer, FNTDtrack> tracks = new TreeMap<>();
        for (ArrayList<FNTDtrackSpot> slice : trackspots[channelIdx][frameIdx]) {
            for (FNTDtrackSpot p : slice) {
                if (p.trackNo == FNTDtrackSpot.NO_TRACK_ASSIGNED) continue;
                if (!tracks.containsKey(p.trackNo)) tracks.put(p.trackNo, new FNTDtrack(p.trackNo));
                // Slices are visited in ascending order, so each track receives its trackspots
                // slice by slice.
                tracks.get(p.trackNo).addParticle(p);
            }
        }
        return new ArrayList<>(tracks.values());
    }

    /**
     * Marks the trackspots below critical distance and the tracks that fail the filter of the
     * linker options; with single slice data every track is kept.
     */
    public void findFilteredTracks(FNTDoptions options) {
        // Squared so distanceSq can be compared without a root: 6 px gives 36.
        double crit2 = options.linkerOptions.criticalDistance_px * options.linkerOptions.criticalDistance_px;
        for (int c = 0; c < nChannels; c++) {
            for (int f = 0; f < nFrames; f++) {
                for (int s = 0; s < nSlices; s++) {
                    for (FNTDtrackSpot p : trackspots[c][f][s]) {
                        // Reset first so a repeated call recomputes instead of keeping old flags.
                        p.belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO;
                        for (FNTDtrackSpot q : trackspots[c][f][s]) {
                            // Only trackspots of the same slice are compared, each pair twice;
                            // identity excludes the spot itself.
                            if (q != p && p.distanceSq(q) < crit2) {
                                p.belowCriticalDistance = FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES;
                                break;
                            }
                        }
                        // Unlinked trackspots get no filter result; linked ones are set in the
                        // track loop.
                        if (p.trackNo == FNTDtrackSpot.NO_TRACK_ASSIGNED) p.filteredTrack = FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE;
                    }
                }
                // All slices of this channel and frame are marked before any track is judged.
                for (FNTDtrack track : getTracks(c, f)) {
                    int filtered = FNTDtrackSpot.FILTERED_TRACK_NO;
                    // The first failing check wins: with minTrackspots 3 and minSlices 3, a track
                    // of 2 trackspots over 2 slices gets the trackspot code, not the slice code.
                    if (nSlices == 1) {
                        // single slice data: each trackspot is a track of its own and kept
                    } else if (track.getNoTrackspots() < options.linkerOptions.minTrackspots) {
                        filtered = FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS;
                    } else if (track.getNoSlices() < options.linkerOptions.minSlices) {
                        filtered = FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES;
                    } else if (track.allBelowCriticalDistance()) {
                        filtered = FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT;
                    }
                    // Every trackspot of a track carries the same filter result.
                    for (FNTDtrackSpot p : track.trackSpots) {
                        p.filteredTrack = filtered;
                    }
                }
            }
        }
    }
}
